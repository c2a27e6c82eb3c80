/*
 * Shows the content list of one section, found by its hash, for which this class fills in the
 * arguments, refresh, premium gating and sync feedback. A refresh asks BloxSyncService to sync the
 * section and tags the request with syncToken. A receiver, active only between onResume and
 * onPause, reacts only to broadcasts carrying that token and toggles the list and progress
 * indicator. For premium sections, unsubscribed users are sent to login, and after a successful
 * login they go straight to the chosen article. Page views are tracked at most once a minute.
 */
package com.lee.news.fragment;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lee.news.activity.AccountLoginActivity;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.config.TNConfig;
import com.lee.news.provider.NewsReaderContract;
import com.lee.news.sync.BloxSyncService;

import java.util.Date;

public class SectionListFragment extends ContentListFragment {
	private static final String TAG = makeLogTag("SectionListFragment");
	private static final String SECTION_HASH_EXTRA = "sectionHash";
    private boolean progressVisible;
    private String sectionHash;
    private TNConfig.TNMenuItem contentSource;
    private boolean mHasLead;
    
    /**
     * The section hash both builds the content URI the base class lists and is kept for refreshes
     * and tracking.
     */
    public static SectionListFragment newInstance(String sectionHash, String adId, String sectionHeading, String deepPushTitle) {
    	SectionListFragment s = new SectionListFragment();
        
        Uri sectionListUri = NewsReaderContract.Sections.buildContentDirUri(sectionHash);
        
        Bundle args = new Bundle();
        args.putString(CONTENT_URI_EXTRA, sectionListUri.toString());
		args.putString(DEEP_PUSH_TITLE_EXTRA, deepPushTitle);
		args.putString(CONTENT_LIST_TITLE_EXTRA, sectionHeading);
        args.putString(SECTION_HASH_EXTRA, sectionHash);
        args.putString(AD_ID_EXTRA, adId);
        s.setArguments(args);
 
        return s;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // After recreation the hash comes from the saved state written by onSaveInstanceState
        // instead of the original arguments.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        sectionHash = args.getString(SECTION_HASH_EXTRA);
        
        // contentSource is later needed for the premium check and page tracking.
        contentSource = getApplication().getTnConfigData().getContentSourceByHash(sectionHash); 
        
        // For example, hash "abc" gives token "sectionabc"; the same value is sent with each
        // refresh and matched by the receiver.
        syncToken = "section" + sectionHash;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SECTION_HASH_EXTRA, sectionHash);
	}
	
	@Override
	protected void onRefresh(boolean manualRefresh) {
		LOGD(TAG,"refreshing section");
		LOGD(TAG, "id: " + sectionHash);
		Intent refreshIntent = new Intent(getActivity(), BloxSyncService.class);
		refreshIntent.setAction(BloxSyncService.ACTION_SYNC_SECTION);
		refreshIntent.putExtra(BloxSyncService.EXTRA_SECTION_HASH, sectionHash);
		refreshIntent.putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, syncToken);
		getActivity().startService(refreshIntent);
		LOGD(TAG, "sent section refresh intent");
		
		// The sync is requested whether or not a network is present; the toast appears only for a
		// refresh the user started while offline.
		if (manualRefresh && !isNetworkAvailable()) {
			Toast.makeText(getActivity(), "No Internet Access", Toast.LENGTH_SHORT).show();
		}	
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		Cursor content = (Cursor)mAdapter.getItem(position);
		
		// A null cursor or a non-premium section falls through to the normal item handling.
		if (contentSource.isPremium() && content != null && 
				!getApplication().isUserSubscribed()) {
			String contentId = content.getString(contentListQuery.UUID);
			Intent intent = new Intent(getActivity(),
					AccountLoginActivity.class);
			intent.putExtra("loginExtra",
					contentId);
			intent.putExtra("premiumLogin", true);
			// Request code 303 and the content UUID in "loginExtra" are both read back in
			// onActivityResult.
			startActivityForResult(intent, 303);
		} else {
			super.onListItemClick(l,v,position,id);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOGD(TAG, "requestCode: " + requestCode);
		LOGD(TAG, "resultCode: " + resultCode);
		// after a successful premium login, jump to the chosen article
		if (requestCode == 303
				&& resultCode == Activity.RESULT_OK
				&& getApplication().isUserSubscribed()) {
			String contentId = data.getStringExtra("loginExtra");
			LOGD(TAG, "content_ID: " + contentId);
			Intent intent = new Intent(getActivity(),
					ContentUriPagerActivity.class);
			intent.putExtra("sectionUri", contentListUri.toString());
			intent.putExtra("currentItemId", contentId);
			startActivity(intent);
		}
	}

	@Override
	protected void trackPageView() {
		//Avoid trackPageView if the view has restarted too quickly 
		Date one_minute_ago = new Date(System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS);
		// For example, a view 30 seconds after the last track is skipped; one 90 seconds after is
		// tracked and resets lastTrack.
		if (lastTrack == null || lastTrack.before(one_minute_ago)) { 
			lastTrack = new Date();
			tracker.track(contentSource);
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        // Registering here and unregistering in onPause means broadcasts arrive only while the
        // fragment is resumed, when getActivity is not null.
        getActivity().registerReceiver(syncEventReceiver, syncEventFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        getActivity().unregisterReceiver(syncEventReceiver);
        
        // Turns off the indicator only if this fragment turned it on.
        if (progressVisible) {
			getActivity().setProgressBarIndeterminateVisibility(false);
        }

        progressVisible = false;
    }

    private final BroadcastReceiver syncEventReceiver = new SyncEventReceiver();

	private final IntentFilter syncEventFilter = new IntentFilter(BloxSyncService.ACTION_SYNC_EVENT);

	private class SyncEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Calling equals on syncToken lets a broadcast with no token extra fail the check.
			if (syncToken.equals(intent.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN))) {
				String syncEvent = intent.getStringExtra(BloxSyncService.EXTRA_SYNC_EVENT);
				// An error and a completion are handled the same way: the list is shown and the
				// indicator is hidden.
				if (BloxSyncService.MESSAGE_SYNC_ERROR.equals(syncEvent)) {
					progressVisible = false;
					syncComplete = true;
					setListShown(true);
					getActivity().setProgressBarIndeterminateVisibility(false);
					
				}
				else if (BloxSyncService.MESSAGE_SYNC_COMPLETE.equals(syncEvent)) {
					progressVisible = false;
					syncComplete = true;
					setListShown(true);
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
				else if (BloxSyncService.MESSAGE_SYNC_QUEUED.equals(syncEvent) && listShown){
					progressVisible = true;
					getActivity().setProgressBarIndeterminateVisibility(true);				
				}
			}
			
		}
	}
}
