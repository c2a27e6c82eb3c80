package com.lee.news.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.lee.analytics.AggregateTracker;
import com.lee.news.NewsApplication;
import com.lee.util.LogUtils;

/**
 * Base of the app's list fragments: tracker, application and network access, an onVisible hook
 * called whenever the list becomes visible to the user, and the refresh entry points.
 */
public abstract class NewsReaderBaseListFragment extends ListFragment {

    private static final String TAG = LogUtils.makeLogTag("NewsReaderBaseListFragment");

    protected AggregateTracker tracker = AggregateTracker.getInstance();

    @Override
    public void onResume() {
        super.onResume();
        // As in NewsReaderBaseFragment, pager pages are resumed with the hint off and reported
        // later through setUserVisibleHint.
        if (getUserVisibleHint()) {
            onVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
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

    /**
     * A list opened afresh asks for its content once; a restored one keeps what it has.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes false, so this does nothing unless a subclass overrides onRefresh(boolean).
        if (savedInstanceState == null) {
            onRefresh(false);
        }
    }

    /**
     * Refresh asked for by the user (manualRefresh) or by the app; by default only the user's
     * request runs the plain refresh.
     */
    protected void onRefresh(boolean manualRefresh) {
        if (manualRefresh) {
            onRefresh();
        }
    }

    public abstract void onRefresh();

    protected NewsApplication getApplication() {
        // Needs an attached activity; before attach or after detach getActivity returns null.
        return (NewsApplication) getActivity().getApplication();
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Both conditions are required: no active network gives null, and an active network may
        // still be connecting.
        return info != null && info.isConnected();
    }
}
