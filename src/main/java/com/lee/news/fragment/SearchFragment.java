/*
 * Runs a text search against one of two feeds, articles or nearby places, and shows the results in
 * a list. onCreate builds both URL templates from resources. onViewCreated wires the Enter key,
 * the search button and two action-bar tabs; each one cancels any running FetchSearchAsyncTask
 * held in mTask and starts a new one. The task fills the chosen template with the encoded text,
 * loads the feed off the main thread, then asks BloxSyncService to sync the same query and shows
 * either the results or a no-results message. The adapter's ad is paused, resumed and destroyed
 * with the fragment, and onStop cancels a pending search.
 */
package com.lee.news.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.io.ContentSourceLoader;
import com.lee.news.model.BloxContent;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.ui.BloxContentListAdapter;
import com.lee.news.ui.OnContentListItemClick;

import java.net.URLEncoder;
import java.util.List;

public class SearchFragment extends NewsReaderBaseFragment {
	private EditText searchEditText;
	private Button searchButton;
	private BloxContentListAdapter listAdapter;
	private ListView listView;
	private LinearLayout progressBar;
	private TextView loadingMessage;
	private TextView searchBanner;
	private FetchSearchAsyncTask mTask;
	private String editorial_search_url;
	private String business_search_url;
	private String search_no_results;
	/**
	 * 0 selects the editorial (articles) feed and any other value selects the places feed; the tab
	 * listeners set it and the task reads it when it starts.
	 */
	private int searchType = 0;
	
	public static SearchFragment newInstance() {
		return new SearchFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker.track(new UIViewEvent(SearchFragment.class, "/search"));

        String feederPrefix = getResources().getString(R.string.feeder_prefix);	
		String editorialPostFix = getResources().getString(R.string.editorial_search_postfix);
        editorial_search_url = feederPrefix + editorialPostFix;
        String placesPostFix = getResources().getString(R.string.places_search_postfix);
    	business_search_url = feederPrefix + placesPostFix;
    	// The regex escapes the dollar sign so the literal placeholder "$ZIP" is matched; the zip
    	// is fixed here once, while the query placeholder is filled per search.
    	business_search_url = business_search_url.replaceAll("\\$ZIP", getResources().getString(R.string.zip_code));
    	search_no_results = getResources().getString(R.string.search_no_results);
	}
	
	// Inflate the layout for this fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_editorial_search, container, false);		
    }	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		// The tabs added below exist only in this mode; the action bar belongs to the activity,
		// not to this fragment.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		//hide search keyboard
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		listAdapter = new BloxContentListAdapter(getActivity());
		listView = (ListView) view.findViewById(R.id.content_list);
		listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new OnContentListItemClick(getActivity()));
        loadingMessage = (TextView) view.findViewById(R.id.loading_message);
        searchBanner = (TextView) view.findViewById(R.id.search_banner);
        progressBar = (LinearLayout) view.findViewById(R.id.progress);
        searchEditText = (EditText) view.findViewById(R.id.search);
        searchButton = (Button) view.findViewById(R.id.search_button);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
        	@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter starts a search, so one press runs one search;
				// returning false leaves the event unconsumed. Unlike the tab handlers, this path
				// and the button search even when the text is empty.
				if (event.getAction() == KeyEvent.ACTION_UP &&
						keyCode == KeyEvent.KEYCODE_ENTER) {
					String searchText = getSearchText();
					if (mTask != null) {
						// A cancelled AsyncTask does not run onPostExecute, so an older, slower
						// search cannot overwrite the newer results.
						mTask.cancel(true);
					}
					mTask = new FetchSearchAsyncTask();
					mTask.execute(searchText);
				}
				return false;
			}
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View target) {
				String searchText = getSearchText();
				if (mTask != null) {
					mTask.cancel(true);
				}
				mTask = new FetchSearchAsyncTask();
				mTask.execute(searchText);
			}
		});
        
        // The tabs live on the activity's action bar, so they are cleared first; otherwise
        // recreating the view would add a second pair.
        actionBar.removeAllTabs();       
		actionBar.addTab(actionBar.newTab()
				.setText(getResources().getString(R.string.articleSearch))
				.setTabListener(new ActionBar.TabListener() {

					@Override
					public void onTabSelected(ActionBar.Tab tab,
							FragmentTransaction ft) {
						// When the first tab is added to an empty bar it becomes selected, so this
						// also runs during setup, before any text has been restored.
						searchType = 0;
						searchBanner.setText(" Articles");
						tracker.trackCustomEvent("ActionBar", "SearchSelected",
								"Articles");
						String searchText = getSearchText();
						// Switching tabs with an empty field only changes the mode and banner and
						// does not query the feed.
						if (!searchText.equals("")) {
							if (mTask != null) {
								mTask.cancel(true);
							}
							mTask = new FetchSearchAsyncTask();
							mTask.execute(searchText);
						}						
					}

					@Override
					public void onTabUnselected(ActionBar.Tab tab,
							FragmentTransaction ft) {
					}

					@Override
					public void onTabReselected(ActionBar.Tab tab,
							FragmentTransaction ft) {	
					}
				}));
		actionBar.addTab(actionBar.newTab()
				.setText(getResources().getString(R.string.placesSearch))
				.setTabListener(new ActionBar.TabListener() {

					@Override
					public void onTabSelected(ActionBar.Tab tab,
							FragmentTransaction ft) {
						searchType = 1;
						tracker.trackCustomEvent("ActionBar", "SearchSelected",
								"Places");
						// The banner shows the same configured zip code that onCreate wrote into
						// the places URL.
						searchBanner.setText(" Places near "
								+ getResources().getString(R.string.zip_code));
						String searchText = getSearchText();
						if (!searchText.equals("")) {
							if (mTask != null) {
								mTask.cancel(true);
							}
							mTask = new FetchSearchAsyncTask();
							mTask.execute(searchText);
						}						
					}

					@Override
					public void onTabUnselected(ActionBar.Tab tab,
							FragmentTransaction ft) {
					}

					@Override
					public void onTabReselected(ActionBar.Tab tab,
							FragmentTransaction ft) {	
					}
				}));
		
		//Restore the searched text
		if (savedInstanceState != null) {
	        // Only the text is restored here; the saved type is not read back in this method.
	        searchEditText.setText(savedInstanceState.getString("searchText"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getSearchText never returns null, so the bundle always holds a string, possibly empty.
		outState.putString("searchText", getSearchText());
		outState.putInt("searchType", searchType);
	}	    
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is created in onViewCreated, so it is null if the view was never built.
		if (listAdapter != null) {
			listAdapter.resumeAd();
		}
	}
	
	@Override
	public void onPause() {
		if (listAdapter != null) {
			listAdapter.pauseAd();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (listAdapter != null) {
			listAdapter.destroyAd();
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing mTask as well means the next search does not try to cancel a task that has
		// already been stopped.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}
	
	/**
	 * Returns "" rather than null when the field is not yet bound or has no text, so callers can
	 * call equals and encode the result directly.
	 */
	private String getSearchText() {
		String searchText = "";
		if (searchEditText != null) {
			Editable e = searchEditText.getText();
			if (e != null) {
				searchText = e.toString();
			}
		}
		return searchText;
	}
			
	/**
	 * The fields are written in doInBackground and read in onPostExecute; AsyncTask makes the
	 * background writes visible to the main thread.
	 */
	protected class FetchSearchAsyncTask extends AsyncTask<String, Void, List<? extends BloxContent>> {
		private String searchUrl;
		private String search;
		private int type;
        @Override
        protected void onPreExecute() {
        	// The list and the message stay hidden until onPostExecute decides which one to show.
        	listView.setVisibility(View.GONE);
            loadingMessage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<? extends BloxContent> doInBackground(String... params) {

        	search = params[0];
        	tracker.trackCustomEvent("Search", "ExecutingSearch", search);
			ContentSourceLoader contentLoader = ContentSourceLoader.getInstance();
			
			// A snapshot of the mode, so the sync suffix in onPostExecute matches the feed
			// actually queried even if the tab changes meanwhile.
			type = searchType;
			if (type == 0) {
				searchUrl = editorial_search_url;
			} else {
				searchUrl = business_search_url;
			}
			// For example, the text "city hall" is encoded as "city+hall" and replaces the literal
			// "$URL" placeholder in the chosen template.
			searchUrl = searchUrl.replaceAll("\\$URL", URLEncoder.encode(search));

			return contentLoader.loadFeederUrl(searchUrl);
        }

        @Override
        protected void onPostExecute(List<? extends BloxContent> content) {
        	// The sync is skipped if the fragment has been detached, but the list is still updated
        	// below.
        	if (getActivity() != null) {
	 			//start the search sync in the background
				Intent syncIntent = new Intent(getActivity(), BloxSyncService.class);
				syncIntent.setAction(BloxSyncService.ACTION_SYNC_SEARCH);
				// The "_editorial" or "_business" suffix keeps an article search and a places
				// search with the same text as separate sync queries; it follows the feed the URL
				// came from.
				String searchQuery = search + ((type == 0)? "_editorial" : "_business");
				syncIntent.putExtra(BloxSyncService.EXTRA_SEARCH_QUERY, searchQuery);
				syncIntent.putExtra(BloxSyncService.EXTRA_SEARCH_URL, searchUrl);
				getActivity().startService(syncIntent);
        	}
        	
			// Marks that no search is running, so the next search has nothing to cancel.
			mTask = null;
            listAdapter.setContentList(content);
            listAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            // An empty result leaves the list hidden from onPreExecute and shows the no-results
            // text instead.
            if (listAdapter.getContentList().size() == 0) {
            	loadingMessage.setText(search_no_results);
            	loadingMessage.setVisibility(View.VISIBLE);
            } else {
                // New results start at the top instead of at the previous search's scroll
                // position.
                listView.smoothScrollToPosition(0);
            	listView.setVisibility(View.VISIBLE);
            }
        }
	}
}
