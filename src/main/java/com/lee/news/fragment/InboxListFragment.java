/*
 * A ContentListFragment for one section, identified by its hash. newInstance stores the section
 * URI, heading, ad unit and an optional deep push id as arguments. onCreate derives the sync token
 * from the deep push id or the hash. While the fragment is resumed, a receiver shows the list when
 * a sync event carrying that token reports an error or completion. With a deep push id, resuming
 * also requests a sync of that item. Without one, the list is shown at once. Page views are
 * recorded at most once a minute.
 */
package com.lee.news.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lee.news.config.TNConfig;
import com.lee.news.provider.NewsReaderContract;
import com.lee.news.sync.BloxSyncService;
import com.lee.util.LogUtils;

import java.util.Date;

/**
 * This fragment shows a list of news items
 */
public class InboxListFragment extends ContentListFragment {

    private static final String TAG = LogUtils.makeLogTag("InboxListFragment");
    private static final String SECTION_HASH_EXTRA = "sectionHash";

    private TNConfig.TNMenuItem contentSource;
    private String sectionHash;

    private final BroadcastReceiver syncEventReceiver = new SyncEventReceiver();
    private final IntentFilter syncEventFilter = new IntentFilter(BloxSyncService.ACTION_SYNC_EVENT);

    public static InboxListFragment newInstance(String sectionHash, String adUnitId, String sectionHeading, String deepPushId) {
        InboxListFragment instance = new InboxListFragment();
        Uri sectionListUri = NewsReaderContract.Sections.buildContentDirUri(sectionHash);
        Bundle args = new Bundle();
        args.putString(CONTENT_URI_EXTRA, sectionListUri.toString());
        args.putString(DEEP_PUSH_ID_EXTRA, deepPushId);
        args.putString(CONTENT_LIST_TITLE_EXTRA, sectionHeading);
        args.putString(SECTION_HASH_EXTRA, sectionHash);
        args.putString(AD_ID_EXTRA, adUnitId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hash comes from saved state on recreation, because onSaveInstanceState stores it,
        // and from the arguments otherwise.
        savedInstanceState = savedInstanceState!=null ? savedInstanceState : getArguments();
        sectionHash = savedInstanceState.getString(SECTION_HASH_EXTRA);
        contentSource = getApplication().getTnConfigData().getContentSourceByHash(sectionHash);
        // super.onCreate has already filled deepPushId, so hash "abc" gives "sectionabc", and deep
        // push id "42" replaces it with "deepPush42".
        syncToken = "section" + sectionHash;
        if (!TextUtils.isEmpty(deepPushId))
            syncToken = "deepPush" + deepPushId;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SECTION_HASH_EXTRA, sectionHash);
    }

    @Override
    protected void trackPageView() {
        Date one_minute_ago = new Date(System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS);
        // The first call always tracks. After a track at time t, a load at t+30 s is skipped and
        // one at t+90 s is tracked.
        if (lastTrack == null || lastTrack.before(one_minute_ago)) {
            lastTrack = new Date();
            tracker.track(contentSource);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here pairs with the unregister in onPause, so events that arrive while the
        // fragment is paused are not received.
        getActivity().registerReceiver(syncEventReceiver, syncEventFilter);
        if (!TextUtils.isEmpty(deepPushId)){
            Intent blogIntent = new Intent(getActivity(), BloxSyncService.class);
            blogIntent.setAction(BloxSyncService.ACTION_SYNC_CONTENT_ITEM);
            blogIntent.putExtra(BloxSyncService.EXTRA_ITEM_ID, deepPushId);
            blogIntent.putExtra(BloxSyncService.EXTRA_SECTION_HASH, sectionHash);
            // The list stays hidden until rows load or the receiver sees a matching complete or
            // error event.
            getActivity().startService(blogIntent);
        } else {
            syncComplete = true;
            setListShown(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(syncEventReceiver);
    }


    private class SyncEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for other tokens are ignored. syncToken is set in onCreate, so equals is
            // called on a non-null string even when the extra is missing.
            if (syncToken.equals(intent.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN))) {
                String syncEvent = intent.getStringExtra(BloxSyncService.EXTRA_SYNC_EVENT);
                // An error and a completion are handled alike: syncComplete keeps later empty
                // loads showing the list and its empty text.
                if (BloxSyncService.MESSAGE_SYNC_ERROR.equals(syncEvent)) {
                    syncComplete = true;
                    setListShown(true);
                }
                else if (BloxSyncService.MESSAGE_SYNC_COMPLETE.equals(syncEvent)) {
                    syncComplete = true;
                    setListShown(true);
                }
            }
        }
    }
}
