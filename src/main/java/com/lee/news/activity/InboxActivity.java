package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.R;
import com.lee.news.fragment.InboxListFragment;
import com.lee.util.LogUtils;

/**
 * Lists pushed items, which are synced into a section of their own, opening the one a push names
 * in the "deepPushId" extra.
 */
public class InboxActivity extends NewsReaderSlidingActivity {

    private static final String TAG = LogUtils.makeLogTag("InboxActivity");

    /**
     * Hash of the section that pushed items are stored under.
     */
    public static final String INBOX_SECTION_HASH = "inbox";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.inbox_title);
        setTitle(title);

        // A restored activity keeps its restored fragment, so the push id is only used on first
        // creation.
        if (savedInstanceState == null) {
            String deepPushId = getIntent().getStringExtra("deepPushId");
            LogUtils.LOGD(TAG, "deepPushId: " + deepPushId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, InboxListFragment.newInstance(INBOX_SECTION_HASH, null, title, deepPushId))
                    .commit();
        }
    }
}
