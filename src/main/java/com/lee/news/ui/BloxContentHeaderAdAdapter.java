package com.lee.news.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lee.news.ui.ads.AdBannerView;
import com.lee.util.LogUtils;

/**
 * Wraps a content cursor adapter, putting an ad row at the head of the list when the section has
 * an ad id.
 */
public class BloxContentHeaderAdAdapter extends BaseAdapter {

    private static final String TAG = LogUtils.makeLogTag("BloxContentHeaderAdAdapter");

    private static final int VIEW_TYPE_AD = 0;
    private static final int VIEW_TYPE_CONTENT = 1;

    private final CursorAdapter contentAdapter;
    private final AdBannerView adView;
    /** Number of ad rows before the content rows: 1 with an ad, else 0. */
    private final int offset;

    public BloxContentHeaderAdAdapter(Activity activity, CursorAdapter contentAdapter,
            String title, String adId) {
        this.contentAdapter = contentAdapter;
        // A null or empty ad id means no ad row, and positions pass straight through.
        if (TextUtils.isEmpty(adId)) {
            adView = null;
            offset = 0;
        } else {
            adView = new AdBannerView(activity, title);
            offset = 1;
        }
        LogUtils.LOGD(TAG, "ad id: " + adId);
        // Forwards the wrapped adapter's changes so the list refreshes with the cursor; without it
        // the count goes stale.
        contentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return contentAdapter.getCount() + offset;
    }

    /**
     * The content cursor moved to the row, or null at the ad row.
     */
    @Override
    public Object getItem(int position) {
        if (position < offset) {
            return null;
        }
        return contentAdapter.getItem(position - offset);
    }

    @Override
    public long getItemId(int position) {
        if (position < offset) {
            // The ad row has no cursor row, so it gets -1.
            return -1;
        }
        return contentAdapter.getItemId(position - offset);
    }

    @Override
    public int getViewTypeCount() {
        // Stays 2 without an ad, so the type count never depends on whether there is an ad.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < offset ? VIEW_TYPE_AD : VIEW_TYPE_CONTENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < offset) {
            // Returns the same ad view each time and ignores convertView; its own view type keeps
            // it out of content-row recycling.
            return adView;
        }
        return contentAdapter.getView(position - offset, convertView, parent);
    }

    /**
     * Counts content rows only, so a list holding just the ad is empty.
     */
    @Override
    public boolean isEmpty() {
        return contentAdapter.getCount() == 0;
    }

    /**
     * Maps a position of the content cursor to its position in this adapter.
     */
    public int positionToPartitionedPosition(int cursorPosition) {
        // With an ad, cursor position 0 is list position 1; without one the positions match.
        return cursorPosition + offset;
    }

    public void onResume() {
        // Lifecycle calls do nothing when there is no ad.
        if (adView != null) {
            adView.resume();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
