/*
 * Handles one sync intent at a time: the last dot-separated part of the intent action picks a
 * BloxSyncAction, and the matching branch builds a feed URL and adds a BloxSyncBaseRequest to the
 * shared Volley queue. onHandleIntent returns once requests are queued; each response listener
 * later passes the JSON to a section, single-item or comments handler built with the application
 * context. For section and content-item syncs, sync-token broadcasts mark each request as queued,
 * received or failed. syncAll also prunes stored content and analytics, preloads calendar
 * categories, re-syncs recently viewed sections and deletes the article cache directory.
 */
package com.lee.news.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.lee.analytics.AggregateTracker;
import com.lee.analytics.Tracker;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.ResourceHelper;
import com.lee.util.StopWatch;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

public class BloxSyncService extends IntentService {
	
    private static final String TAG = makeLogTag("BloxSyncService");

    /**
     * Broadcast extra carrying one of the MESSAGE_SYNC_* values.
     */
    public static final String EXTRA_SYNC_EVENT = "com.gomadison.news.extra.SYNC_EVENT";

    /**
     * Caller-supplied token echoed back in every sync broadcast, so a listener can match events to
     * its own request.
     */
    public static final String EXTRA_SYNC_TOKEN = "com.gomadison.news.extra.SYNC_TOKEN";
    
    public static final String EXTRA_ITEM_ID = "com.gomadison.news.extra.ITEM_ID";

    public static final String EXTRA_SEARCH_QUERY = "com.gomadison.news.extra.SEARCH_QUERY";

    public static final String EXTRA_SECTION_HASH = "com.gomadison.news.extra.SECTION_HASH";

    public static final String EXTRA_SEARCH_URL = "com.gomadison.news.extra.SEARCH_URL";

    public static final String EXTRA_MANUAL_SYNC = "com.gomadison.news.extra.MANUAL_SYNC";
    
    public static final String EXTRA_SYNC_ITEM_COMMENTS = "com.gomadison.news.extra.SYNC_ITEM_COMMENTS";

    /**
     * The four MESSAGE_SYNC_* values are the only events sent in ACTION_SYNC_EVENT broadcasts,
     * always QUEUED first, then RECEIVED or ERROR for the same token.
     */
    public static final String MESSAGE_SYNC_QUEUED = "sync_queued";

    public static final String MESSAGE_SYNC_RECEIVED = "sync_response";

    public static final String MESSAGE_SYNC_ERROR = "sync_error";

    public static final String MESSAGE_SYNC_COMPLETE = "sync_complete";

    /**
     * getBloxSyncAction uses only the text after the last dot of these actions, so each suffix
     * must equal a BloxSyncAction constant name.
     */
    public static final String ACTION_SYNC_SEARCH = "com.gomadison.news.action.SYNC_SEARCH";

    public static final String ACTION_SYNC_SECTION = "com.gomadison.news.action.SYNC_SECTION";

    public static final String ACTION_SYNC_CONTENT_ITEM = "com.gomadison.news.action.SYNC_CONTENT_ITEM";
    
    public static final String ACTION_SYNC_CALENDAR_ITEM = "com.gomadison.news.action.SYNC_CALENDAR_ITEM";

    public static final String ACTION_SYNC_CONTENT_ITEM_COMMENTS = "com.gomadison.news.action.SYNC_CONTENT_ITEM_COMMENTS";
    
    public static final String ACTION_SYNC_CALENDAR_ITEM_COMMENTS = "com.gomadison.news.action.SYNC_CALENDAR_ITEM_COMMENTS";

    public static final String ACTION_SYNC_EVENT = "com.gomadison.news.action.SYNC_EVENT";

    public static final String ACTION_SYNC_ALL = "com.gomadison.news.action.SYNC_ALL";

    private Context mContext;

    private RequestQueue mQueue;

    private String syncToken;

    /**
     * Section hash to feed URL, read from the application on every intent; its first key is the
     * fallback section in syncSection.
     */
    private ImmutableMap<String, String> sectionHashToUrl;

    /**
     * Resource prefix for content-item URLs: item id "abc" gives prefix +
     * "abc.json?mode=production", or "?mode=comments" for comments.
     */
    private String baseItemUrl;
    
    /**
     * Same URL scheme as baseItemUrl but for calendar events.
     */
    private String baseCalItemUrl;

    private boolean manualSync;

    /**
     * Constant names double as action suffixes, matched by valueOf in getBloxSyncAction.
     */
    enum BloxSyncAction {
        SYNC_ALL,
        SYNC_SEARCH,
        SYNC_SECTION,
        SYNC_CONTENT_ITEM,
        SYNC_CALENDAR_ITEM,
        SYNC_CALENDAR_ITEM_COMMENTS,
        SYNC_CONTENT_ITEM_COMMENTS,
        PRUNE_CONTENT
    }

    private NewsApplication application;

    private Tracker tracker;

    public BloxSyncService() {
        // IntentService uses this name for its worker thread, which handles queued intents one at
        // a time.
        super(TAG);
    }

    public BloxSyncService(String name){
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LOGD(TAG, "intent received");
        // These fields are refreshed for every intent; the listeners of queued requests keep the
        // token of the intent that queued them.
        mContext = getApplicationContext();
        application = (NewsApplication) getApplication();
        sectionHashToUrl = application.getHashToUrlMap();
        baseItemUrl = mContext.getResources().getString(R.string.feeder_prefix);
        baseCalItemUrl = mContext.getResources().getString(R.string.calendar_prefix);
        mQueue = RequestQueueManager.getInstance();
        tracker = AggregateTracker.getInstance();

        manualSync = intent.getBooleanExtra(EXTRA_MANUAL_SYNC, false);
        syncToken = intent.getStringExtra(EXTRA_SYNC_TOKEN);

        // A null action gives a null enum here, and a suffix that matches no constant makes
        // valueOf throw IllegalArgumentException.
        switch (getBloxSyncAction(intent.getAction())) {
            case SYNC_SEARCH:
                String searchQuery = intent.getStringExtra(EXTRA_SEARCH_QUERY);
                String searchUrl = intent.getStringExtra(EXTRA_SEARCH_URL);
                // The search is stored as a section keyed "search_" plus the query, e.g. query
                // "fire" becomes section "search_fire".
                syncSectionByUrl(searchUrl, "search_" + searchQuery);
                break;
            case SYNC_SECTION:
                String sectionHash = intent.getStringExtra(EXTRA_SECTION_HASH);
                syncSection(sectionHash);
                break;
            case SYNC_CONTENT_ITEM:
                String contentId = intent.getStringExtra(EXTRA_ITEM_ID);
                sectionHash = intent.getStringExtra(EXTRA_SECTION_HASH);
                // A null or empty id skips the item and its comments, so nothing is queued and no
                // broadcast is sent.
                if (contentId != null && !contentId.isEmpty()) {
                    syncItemById(contentId, sectionHash);
                    if (intent.getBooleanExtra(EXTRA_SYNC_ITEM_COMMENTS, false)) {
                        syncItemCommentsById(contentId);
                    }
                }
                break;
            case SYNC_CALENDAR_ITEM:
            	contentId = intent.getStringExtra(EXTRA_ITEM_ID);
                if (contentId != null && !contentId.isEmpty()) {
                    syncCalItemById(contentId);
                    if (intent.getBooleanExtra(EXTRA_SYNC_ITEM_COMMENTS, false)) {
                        syncCalItemCommentsById(contentId);
                    }
                }
                break;
            case SYNC_CONTENT_ITEM_COMMENTS:
                contentId = intent.getStringExtra(EXTRA_ITEM_ID);
                if (contentId != null && !contentId.isEmpty()) {
                    syncItemCommentsById(contentId);
                }
                break;
            case SYNC_CALENDAR_ITEM_COMMENTS:
            	contentId = intent.getStringExtra(EXTRA_ITEM_ID);
                if (contentId != null && !contentId.isEmpty()) {
                    syncCalItemCommentsById(contentId);
                }
                break;
            case SYNC_ALL:
                syncAll();
                break;

        }
    }

    /**
     * No error listener or token broadcasts here; a failed comments request is simply dropped, and
     * the response goes to BloxCommentsHandler keyed by the event id.
     */
    private void syncCalItemCommentsById(final String eventId) {
        String url = baseCalItemUrl + eventId + ".json?mode=comments";
        LOGD(TAG, "Syncing event comments for " + url);
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String jsonStringResponse) {
                       new BloxCommentsHandler(mContext, eventId).parseAndApply(jsonStringResponse);
                    }
                });
        mQueue.add(mRequest);
    }

    /**
     * Unlike syncItemById, the handler gets no section hash and no sync token, so callers waiting
     * on broadcasts never hear about calendar items.
     */
    private void syncCalItemById(String eventId) {
        String url = baseCalItemUrl + eventId + ".json?mode=production";
        LOGD(TAG, "Syncing event item for " + url);
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String jsonStringResponse) {
                       new BloxSingleItemHandler(mContext).parseAndApply(jsonStringResponse);
                    }
                });
        mQueue.add(mRequest);
    }

    private void pruneContent() {
        StopWatch watch = StopWatch.startEvent(TAG, "Prune Content");

        // The selection is null, so the content provider behind PRUNE_CONTENT_URI decides which
        // rows are old enough to delete; the returned row count feeds the tracker event.
        int contentRemoved = mContext.getContentResolver().delete(
                NewsReaderContract.Content.PRUNE_CONTENT_URI, null, null);
        watch.checkPoint("Content - removed: " + contentRemoved);

        int eventsRemoved = mContext.getContentResolver().delete(
                NewsReaderContract.Analytics.PRUNE_ANALYTICS_URI, null, null);
        watch.checkPoint( "Analytics - removed: " + eventsRemoved);

        watch.stop();
        // Two separate events, e.g. "Content:12" and "Events:40", record how many rows each prune
        // removed.
        tracker.trackCustomEvent("Sync", "Prune", "Content:"+String.valueOf(contentRemoved));
        tracker.trackCustomEvent("Sync", "Prune", "Events:"+String.valueOf(eventsRemoved));
    }

    private void syncSection(String sectionHash) {
        // Falls back to the first entry of the map when the hash is null or unknown, which is how
        // syncAll's null argument syncs the home screen.
        String url = null;
        if (sectionHash != null) {
            url = sectionHashToUrl.get(sectionHash);
        }
        if (url == null) {
            sectionHash = sectionHashToUrl.keySet().asList().get(0);
            url = sectionHashToUrl.get(sectionHash);
        }
        // Still null only if the first map entry itself has no URL.
        if (url != null) {
            syncSectionByUrl(url, sectionHash);
        }
    }

    /**
     * The QUEUED broadcast is sent before the request is added, so it always precedes RECEIVED or
     * ERROR.
     */
    private void syncSectionByUrl(String url, final String sectionHash) {
        LOGD(TAG, "Syncing section: " + sectionHash + " - " + url);
        // The final local is what the anonymous listeners capture, so they keep this intent's
        // token after the field is overwritten.
        final String syncToken = this.syncToken;
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String jsonStringResponse) {
                        // RECEIVED is broadcast before parsing, so it means the download finished,
                        // not that the data is stored; the handler gets the token too.
                        sendSyncBroadcast(syncToken, MESSAGE_SYNC_RECEIVED);
                        new BloxSectionHandler(mContext, sectionHash).parseAndApply(jsonStringResponse, syncToken);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendSyncBroadcast(syncToken, MESSAGE_SYNC_ERROR);
            }
        });
        sendSyncBroadcast(syncToken, MESSAGE_SYNC_QUEUED);
        mQueue.add(mRequest);
    }

    private void syncItemById(final String contentId, final String sectionHash) {
        String url = baseItemUrl + contentId + ".json?mode=production";
        LOGD(TAG, "Syncing content for " + url);
        // Captured for the same reason as in syncSectionByUrl; the listeners below fire after
        // onHandleIntent has returned.
        final String syncToken = this.syncToken;
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String jsonStringResponse) {
                        sendSyncBroadcast(syncToken, MESSAGE_SYNC_RECEIVED);
                        new BloxSingleItemHandler(mContext, sectionHash).parseAndApply(jsonStringResponse, syncToken);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendSyncBroadcast(syncToken, MESSAGE_SYNC_ERROR);
            }
        });
        sendSyncBroadcast(syncToken, MESSAGE_SYNC_QUEUED);
        mQueue.add(mRequest);
    }

    private void syncItemCommentsById(final String contentId) {
        String url = baseItemUrl + contentId + ".json?mode=comments";
        LOGD(TAG, "Syncing comments for " + url);
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String jsonStringResponse) {
                       // Fire-and-forget like the calendar comments request: no token, no
                       // broadcasts.
                       new BloxCommentsHandler(mContext, contentId).parseAndApply(jsonStringResponse);
                    }
                });
        mQueue.add(mRequest);
    }

    private void syncAll() {
    	LOGD(TAG, "Prune");
    	// Pruning runs synchronously before any request is queued, so it cannot delete rows that
    	// the new sync responses write.
    	pruneContent();
    	
        LOGD(TAG, "Syncing");
        // Sync home screen
        int count = 1;
        syncSection(null);
                

        // Calendar categories come from the application's config data and are preloaded by
        // CalendarDataRequest, outside this service's queue and broadcasts.
        CalendarDataRequest.preload(application.getTnConfigData().getCalendarCategories());

        // Sync other viewed sections
        Cursor sectionsSeen = mContext.getContentResolver().query(
                NewsReaderContract.Analytics.RECENT_SECTIONS_URI,
                SectionsSeenRecentlyQuery.PROJECTION, null, null, null);
        if (sectionsSeen != null) {
		    while (sectionsSeen.moveToNext()) {
		        String hash = sectionsSeen.getString(SectionsSeenRecentlyQuery.MESSAGE);
		        String url = sectionHashToUrl.get(hash);
		        // Hashes no longer in the section map are skipped and not counted.
		        if (url != null) {
		            syncSectionByUrl(url, hash);
		            count++;
		        }
		    }
        }
        
        // The cache directory is deleted while section requests may still be in flight, since they
        // run on the Volley queue.
        ResourceHelper.deleteDirectory(application.getArticleCacheDir());

        tracker.trackCustomEvent("Sync", "SyncAll", "Sections:" + count);
        // The cursor is closed only after the loop and tracking; a null cursor means no recent
        // sections were synced.
        if (sectionsSeen != null) {
            sectionsSeen.close();
        }
    }

    private interface SectionsSeenRecentlyQuery {
        String[] PROJECTION = {
                "_id",
                "message"
        };
        /**
         * Index of "message" in PROJECTION; the analytics row's message column holds the section
         * hash.
         */
        int MESSAGE = 1;
    }

    private void sendSyncBroadcast(String syncToken, String syncEvent) {
        // Without a token nothing is broadcast, so intents lacking EXTRA_SYNC_TOKEN, such as the
        // boot receiver's alarm, sync silently.
        if (syncToken != null) {
            Intent syncBroadcast = new Intent(ACTION_SYNC_EVENT);
            syncBroadcast.putExtra(EXTRA_SYNC_TOKEN, syncToken);
            syncBroadcast.putExtra(EXTRA_SYNC_EVENT, syncEvent);
            sendBroadcast(syncBroadcast);
        }
    }

    private BloxSyncAction getBloxSyncAction(String intentAction) {
        BloxSyncAction result = null;
        if (intentAction != null) {
            // For example, "com.gomadison.news.action.SYNC_SECTION" splits into six parts and the
            // last, "SYNC_SECTION", is looked up.
            String[] actionNames = intentAction.split("\\.");
            result = BloxSyncAction.valueOf(actionNames[actionNames.length - 1]);
        }
        return result;
    }

}
