package com.lee.news.fragment;

import android.support.v4.app.Fragment;

import com.lee.analytics.AggregateTracker;
import com.lee.util.LogUtils;

/**
 * Base of the app's fragments: the tracker and an onVisible hook called whenever the fragment
 * becomes visible to the user.
 */
public class NewsReaderBaseFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag("NewsReaderBaseFragment");

    /**
     * Set when the fragment is constructed, so it is ready before any lifecycle callback.
     */
    protected AggregateTracker tracker = AggregateTracker.getInstance();

    @Override
    public void onResume() {
        super.onResume();
        // A pager page that is not the current one is resumed with the hint off; it becomes
        // visible later through setUserVisibleHint.
        if (getUserVisibleHint()) {
            // onVisible can therefore run more than once: on each resume while visible and on each
            // switch to visible while resumed.
            onVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only while resumed; a hint set before resume is handled by onResume.
        if (isVisibleToUser && isResumed()) {
            onVisible();
        }
    }

    /**
     * Called when the fragment becomes visible to the user.
     */
    public void onVisible() {
        LogUtils.LOGD(TAG, "visible: " + getClass().getSimpleName());
    }
}
