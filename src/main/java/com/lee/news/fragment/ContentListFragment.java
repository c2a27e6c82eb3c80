/*
 * Abstract list of content rows for one content URI, loaded through a CursorLoader into a
 * CursorAdapter that is wrapped by a header and ad adapter, inside a SwipeRefreshLayout. A pull
 * gesture or the refresh menu action asks BloxSyncService to sync the section, passing `syncToken`
 * so that subclasses can match the sync events that come back. The call order matters: onCreate
 * reads the URI, title and ad id, onViewCreated builds the adapters and the column projection, and
 * only then does onActivityCreated start the loader that reads that projection. When a bound row
 * matches the deep push title or id, the adapter fires a synthetic click that opens the pager
 * activity and finishes the host. The list appears once rows are present or a subclass sets
 * `syncComplete`.
 */
package com.lee.news.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.lee.news.R;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.provider.NewsReaderContract;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.ui.BloxContentHeaderAdAdapter;
import com.lee.util.DateHelper;
import com.lee.util.LogUtils;
import com.lee.util.StopWatch;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * This fragment shows a list of news items
 */
public abstract class ContentListFragment extends NewsReaderBaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = LogUtils.makeLogTag("ContentListFragment");

    protected static final String DEEP_PUSH_TITLE_EXTRA = "deepPushTitle";
    protected static final String DEEP_PUSH_ID_EXTRA = "deepPushId";
    protected static final String CONTENT_LIST_TITLE_EXTRA = "contentListTitle";

    /**
     * Keys shared by subclass factories, fragment arguments and saved state.
     */
    protected static String CONTENT_URI_EXTRA = "contentUri";
    protected static String AD_ID_EXTRA = "adId";

    private SwipeRefreshLayout mSwipeRefreshLayout;

    protected BloxContentHeaderAdAdapter mAdapter;
    private ContentListAdapter contentListAdapter;
    protected ContentListQuery contentListQuery;
    protected String deepPushId;

    private String contentListTitle;
    protected Uri contentListUri;
    private String adId;
    private String deepPushTitle;
    /**
     * Set in bindView when a row matches the deep push target, and it switches onListItemClick to
     * the deep push path.
     */
    private boolean deepPush;

    /**
     * Sent with each section sync request, and subclasses assign it and compare it against
     * incoming sync events.
     */
    protected String syncToken;
    /**
     * When true, the list is shown even with no rows, so the empty text replaces the progress
     * indicator.
     */
    protected boolean syncComplete;
    protected boolean listShown;
    /**
     * Used by subclasses to throttle page tracking.
     */
    protected Date lastTrack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGD(TAG, "on create");

        setHasOptionsMenu(true);

        // The deep push values are read only on a first creation, because onSaveInstanceState does
        // not store them. A recreated fragment therefore never repeats the automatic open.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
            deepPushTitle = savedInstanceState.getString(DEEP_PUSH_TITLE_EXTRA);
            deepPushId = savedInstanceState.getString(DEEP_PUSH_ID_EXTRA);
        }


        // Both flags restart as false on every creation, so the list starts hidden until a load or
        // a subclass shows it.
        deepPush = false;
        listShown = false;

        contentListTitle = savedInstanceState.getString(CONTENT_LIST_TITLE_EXTRA);
        // Arguments or saved state must carry the URI string, because Uri.parse throws on null.
        contentListUri = Uri.parse(savedInstanceState.getString(CONTENT_URI_EXTRA));
        adId = savedInstanceState.getString(AD_ID_EXTRA);

        LogUtils.LOGD(TAG, "on create end");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URI is saved as a string so that onCreate can parse it again on recreation.
        outState.putString(CONTENT_URI_EXTRA, contentListUri.toString());
        outState.putString(CONTENT_LIST_TITLE_EXTRA, contentListTitle);
        outState.putString(AD_ID_EXTRA, adId);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The superclass list view is wrapped in the swipe layout rather than returned directly.
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Create a container that will hold a SwipeRefreshLayout. This will manage the pull-to-refresh
        // gesture and the ProgressBar within the SwipeRefreshLayout.

        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());

        // Add the list fragment's view as a child view of the SwipeRefreshLayout.
        mSwipeRefreshLayout.addView(listFragmentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Make sure that the SwipeRefreshLayout will fill the fragment.
        mSwipeRefreshLayout.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Make sure that the SwipeRefreshLayout will be refreshable.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Now return the SwipeRefreshLayout as this fragment's content view.
        return mSwipeRefreshLayout;
    }

    /** A SwipeRefreshLayout that will be used as the list fragment's root. */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Overridden to properly signal when a 'swipe-to-refresh' is possible.
         * @return true if the {@link android.widget.ListView} is visible and can scroll up.
         */
        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            // While the list is hidden, for example while the progress indicator shows, this
            // returns false, so the swipe gesture can start at any time.
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.LOGD(TAG, "view created");
        contentListAdapter = new ContentListAdapter(getActivity());
        // The wrapping adapter inserts header and ad rows, so its positions differ from cursor
        // positions; bindView converts between them with positionToPartitionedPosition.
        mAdapter = new BloxContentHeaderAdAdapter(getActivity(), contentListAdapter, contentListTitle, adId);
        setListAdapter(mAdapter);
        setEmptyText(getString(R.string.section_no_results));
        // Restores the current visibility, which is false right after onCreate, so progress shows
        // first.
        setListShown(listShown);
        // A fresh query is built on each view creation, so the preview column is inserted only
        // once per instance.
        contentListQuery = new ContentListQuery();
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.content_list_view_line_height);
        LogUtils.LOGD(TAG, "itemHeight: " + itemHeight);
        // The preview column goes in at index 8, which equals the list's size of eight, so it is
        // appended and matches PREVIEW_IMAGE. For example, a 150 px line height selects
        // preview_300, and 80 px selects preview_100.
        if (itemHeight > 100) {
            contentListQuery.PROJECTION.add(contentListQuery.PREVIEW_IMAGE, "preview_300");
        } else {
            contentListQuery.PROJECTION.add(contentListQuery.PREVIEW_IMAGE, "preview_100");
        }
        LogUtils.LOGD(TAG, "view created end");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run after onViewCreated, because onCreateLoader reads
        // contentListQuery.PROJECTION.
        getLoaderManager().initLoader(0, null, this);
        LogUtils.LOGD(TAG, "activity created");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The wrapping adapter receives the same resume, pause and destroy calls as the fragment.
        mAdapter.onResume();
        LogUtils.LOGD(TAG, "on resume");
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.onPause();
        LogUtils.LOGD(TAG, "on pause");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mAdapter.onDestroy();
        LogUtils.LOGD(TAG, "on destroy");
    }

    @Override
    public void onVisible() {
        // Only tracks the page and does not call the superclass.
        trackPageView();
    }

    protected abstract void trackPageView();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each branch logs an action bar event. Only refresh returns true here, and the other choices
     * fall through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            tracker.trackCustomEvent("ActionBar","ActionSelected","EditorialSearch");
        } else if (item.getItemId() == R.id.menu_settings) {
            tracker.trackCustomEvent("ActionBar", "ActionSelected", "Settings");
        } else if (item.getItemId() == R.id.menu_refresh) {
            tracker.trackCustomEvent("ActionBar", "Refresh", "");
            onRefresh(true);
            return true;
        } else {
            tracker.trackCustomEvent("ActionBar", "ActionSelected", "Undocumented");
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRefresh() {
        // Handles the swipe gesture. The section hash is derived from the list URI, and the token
        // lets subclasses recognise the events that belong to this request.
        LogUtils.LOGD(TAG, "refreshing section");

        Intent intent = new Intent(getActivity(), BloxSyncService.class);
        intent.setAction(BloxSyncService.ACTION_SYNC_SECTION);
        intent.putExtra(BloxSyncService.EXTRA_SECTION_HASH, NewsReaderContract.Sections.getSectionHash(contentListUri));
        intent.putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, syncToken);
        getActivity().startService(intent);
        LogUtils.LOGD(TAG, "sent section refresh intent");
        // The request is sent even when offline, and the toast only informs the user.
        if (!isNetworkAvailable()) {
            // no connectivity, notify the user
            Toast.makeText(getActivity(), "No Internet Access", Toast.LENGTH_SHORT).show();
        }
        // The spinner is cleared at once, not when the sync finishes.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LogUtils.LOGD(TAG, "Click: " + position);
        // The synthetic call from bindView passes a null view, so deepPush is tested first to
        // avoid reading v. On ordinary taps, ad rows are ignored.
        if (deepPush || v.getId() != R.id.blox_ad_view) {
            // The position belongs to the wrapping adapter, whose getItem returns the cursor moved
            // to that row.
            Cursor c = (Cursor) mAdapter.getItem(position);
            String uuid = c.getString(contentListQuery.UUID);
            Intent intent = new Intent(getActivity(), ContentUriPagerActivity.class);
            intent.putExtra("sectionUri", contentListUri.toString());
            intent.putExtra("currentItemId", uuid);
            intent.putExtra("contentSourceName", contentListTitle);
            if (deepPush) {
                LogUtils.LOGD(TAG, "this is from deep push");
                intent.putExtra("fromDeepPush", true);
                // CLEAR_TOP removes activities above an existing pager instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("", contentListTitle);
            }
            getActivity().startActivity(intent);
            // After a deep push the host is finished, so going back does not return to this list.
            if (deepPush) getActivity().finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

        // Returns a new CursorLoader for querying the content list. No arguments are used
        // for this query, other than the column projection array.
        ArrayList<String> projection = contentListQuery.PROJECTION;
        // Copied into an array in list order, because ContentListQuery reads columns by position.
        int projSize = projection.size();
        String[] proj = new String[projSize];
        for (int i = 0; i<projSize; i++){
            proj[i] = projection.get(i);
        }

        return new CursorLoader(
                getActivity(),                  		// Parent activity context
                contentListUri,             			// Table to query
                proj,                                	// Projection to return
                null,                            		// No selection clause
                null,        							// No selection arguments
                null                	                // Use default sort order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // The stop watch times the swap and the show steps. swapCursor does not close the previous
        // cursor, which the loader owns.
        StopWatch clock = StopWatch.startEvent(TAG, "load finished");

        // Replace the list adapter's cursor
        contentListAdapter.swapCursor(cursor);
        clock.checkPoint("swap cursor");

        // The list is shown when rows exist or a sync has completed, and otherwise the progress
        // indicator remains while a sync is pending.
        listShown = !mAdapter.isEmpty();
        setListShown(listShown || syncComplete);


        clock.finishLine("list shown");

        // Runs after every load, so subclasses decide how often a page view is really recorded.
        trackPageView();
    }

    protected class ContentListQuery {

        /**
         * Column order defines the indices below. The "_id" column at position 0 is the row id
         * column that CursorAdapter needs.
         */
        ArrayList<String> PROJECTION = Lists.newArrayList(new String[] {
                "_id",
                "id",
                "type",
                "title",
                "starttime",
                "cInt1",
                "cText11",
                "cText14"
        });

        // Note: modify the projection above if you modify this
        int UUID = 1;
        /**
         * By position, ENDTIME reads "cInt1", VENUE_NAME reads "cText11" and VENUE_CITY reads
         * "cText14".
         */
        int TYPE = 2;
        int TITLE = 3;
        int STARTTIME = 4;
        int ENDTIME = 5;
        int VENUE_NAME = 6;
        int VENUE_CITY = 7;
        /**
         * This column exists only after onViewCreated inserts a preview column.
         */
        int PREVIEW_IMAGE = 8;
    }

    private class ContentListAdapter extends CursorAdapter {

        public ContentListAdapter(Context context) {
            // Starts with no cursor and no flags, and the loader supplies rows through swapCursor.
            super(context, null, 0);
        }

        /**
         * The pattern turns a 13:05 start into "1:05 PM" in the device time zone.
         */
        private final SimpleDateFormat TODAY_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);
        private String EVENT_TYPE = "event";
        private String firstArticle = null;
        private PrettyTime prettyTime = new PrettyTime();
        /**
         * Fixed when the adapter is built, not recomputed for each row.
         */
        private Date aWeekAgo = new Date(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
        private ImageLoader imageLoader = ImageLoader.getInstance();

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Every row uses the same layout, and bindView shows or hides parts of it.
                return inflater.inflate(R.layout.list_item_blox_content_new, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            String uuid = cursor.getString(contentListQuery.UUID);
            String title = cursor.getString(contentListQuery.TITLE);
            String type = cursor.getString(contentListQuery.TYPE);
            int startTime = cursor.getInt(contentListQuery.STARTTIME);
            String image_url = cursor.getString(contentListQuery.PREVIEW_IMAGE);

            // The start time is stored in seconds and widened to long before the multiply, because
            // 1,400,000,000 × 1000 would overflow an int.
            Date startTimeDate = new Date(1000 * (long) startTime);

            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
            TextView headlineTextView = (TextView) view.findViewById(R.id.headline);
            TextView prologueTextView = (TextView) view.findViewById(R.id.prologue);



            // A match on either the title or the id triggers the open. Both targets are cleared
            // first, so the click fires once even though rows are bound again.
            if ((!TextUtils.isEmpty(deepPushTitle) && deepPushTitle.equals(title)) ||
                    (!TextUtils.isEmpty(deepPushId) && deepPushId.equals(uuid))) {
                LogUtils.LOGI(TAG, "deep push; uuid: " + uuid + "; title:" + title);
                deepPushTitle = null;
                deepPushId = null;
                deepPush = true;
                // Converts the cursor position to the wrapping adapter's position, because
                // onListItemClick looks rows up in mAdapter.
                onListItemClick(null, null, mAdapter.positionToPartitionedPosition(cursor.getPosition()), 0);
            }

            // Visibility is set in both branches because row views are recycled.
            if (TextUtils.isEmpty(title)) {
                headlineTextView.setVisibility(View.GONE);
            } else {
                headlineTextView.setText(title);
                headlineTextView.setVisibility(View.VISIBLE);
            }

            // The event blurb joins venue, city and times with separators only between parts that
            // exist. For example, Hall, Springfield, 19:00 to 21:00 gives "Hall, Springfield -
            // 7:00 PM to 9:00 PM".
            if (EVENT_TYPE.equals(type)) {
                String venue_city = cursor.getString(contentListQuery.VENUE_CITY);
                String venue_name = cursor.getString(contentListQuery.VENUE_NAME);

                StringBuilder blurbBuilder = new StringBuilder();
                if (!TextUtils.isEmpty(venue_name)) {
                    blurbBuilder.append(venue_name);
                }
                if (!TextUtils.isEmpty(venue_city)) {
                    if (blurbBuilder.length() > 0)
                        blurbBuilder.append(", ");
                    blurbBuilder.append(venue_city);
                }
                // Times are added only when the end column is not null.
                if (!cursor.isNull(contentListQuery.ENDTIME)) {
                    int endTime = cursor.getInt(contentListQuery.ENDTIME);

                    // When DateHelper judges the span to be all day, "All Day" replaces the time
                    // range.
                    if (DateHelper.isAllDay(startTime, endTime)) {
                        if (blurbBuilder.length() > 0)
                            blurbBuilder.append(" - ");
                        blurbBuilder.append("All Day");
                    } else {
                        Date endTimeDate = new Date(1000 * (long) endTime);

                        if (blurbBuilder.length() > 0)
                            blurbBuilder.append(" - ");
                        blurbBuilder.append(TODAY_FORMAT.format(startTimeDate))
                                .append(" to ")
                                .append(TODAY_FORMAT.format(endTimeDate));
                    }
                }
                // With an empty blurb the prologue is hidden, so a recycled view shows no stale
                // text.
                if (blurbBuilder.length() > 0) {
                    prologueTextView.setText(blurbBuilder.toString());
                    prologueTextView.setVisibility(View.VISIBLE);
                } else {
                    prologueTextView.setVisibility(View.GONE);
                }
            } else if (startTimeDate.after(aWeekAgo)) {
                prologueTextView.setText(prettyTime.format(startTimeDate));
                prologueTextView.setVisibility(View.VISIBLE);
            } else {
                prologueTextView.setVisibility(View.GONE);
            }

            // ImageLoader fetches the preview asynchronously, and rows without a URL hide the
            // thumbnail.
            if ((!TextUtils.isEmpty(image_url))) {
                imageLoader.displayImage(image_url, thumb);
                thumb.setVisibility(View.VISIBLE);
            } else {
                thumb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Detaches the cursor so that the adapter stops reading a cursor the loader is about to
        // release.
        LogUtils.LOGD(TAG, "cursor reset");
        // Delete the reference to the existing Cursor
        contentListAdapter.swapCursor(null);
    }

    /**
     * Set the listener to be notified when a refresh is triggered via the swipe
     * gesture.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        // Replacing the listener takes this fragment out of the swipe path, so the section sync no
        // longer starts on a swipe. Like the methods below, this needs onCreateView to have run.
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * @return Whether the SwipeRefreshLayout is currently refreshing or not.
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Notify the widget that refresh state has changed. Do not call this when
     * refresh is triggered by a swipe gesture.
     *
     * @param refreshing Whether or not the view should show refresh progress.
     */
    public void setRefreshing(boolean refreshing) {
        // Only changes the indicator, and no sync starts here.
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        // The arguments are color resource ids, passed straight to the layout.
        mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * Utility method to check whether a {@link android.widget.ListView} can scroll up from it's
     * current position. Handles platform version differences, providing backwards compatible
     * functionality where needed.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        // The fallback treats the list as scrolled up when it is past the first item or the first
        // child sits above the top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view's top
            // value
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0
                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }
}
