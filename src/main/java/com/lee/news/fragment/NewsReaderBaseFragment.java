package com.lee.news.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.lee.analytics.AggregateTracker;
import com.lee.news.NewsApplication;
import com.lee.util.LogUtils;

/**
 * Base of the app's fragments: tracker, application and network access, and an onVisible hook
 * called whenever the fragment becomes visible to the user.
 */
public class NewsReaderBaseFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag("NewsReaderBaseFragment");

    protected AggregateTracker tracker = AggregateTracker.getInstance();

    @Override
    public void onResume() {
        super.onResume();
        // A pager page that is not the current one is resumed with the hint off; it becomes
        // visible later through setUserVisibleHint.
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

    protected NewsApplication getApplication() {
        return (NewsApplication) getActivity().getApplication();
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
