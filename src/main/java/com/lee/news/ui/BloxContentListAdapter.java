/*
 * Shows an in-memory list of BloxContent items in a ListView, with one ad banner row before the
 * items whenever the list is not empty. Every position method goes through offset(). While items
 * exist, positions 1..n map to list indices 0..n-1; when the list is empty, the ad row goes away.
 * The one AdBannerView is created with the adapter, and resumeAd, pauseAd and destroyAd drive its
 * lifecycle.
 */
package com.lee.news.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lee.news.R;
import com.lee.news.model.BloxContent;
import com.lee.news.ui.ads.AdBannerView;
import com.lee.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Lists loaded items (search results) with an ad row at the head while the list is not empty.
 */
public class BloxContentListAdapter extends BaseAdapter {

    private static final String TAG = LogUtils.makeLogTag("BloxContentListAdapter");

    private static final String AD_LABEL = "Search";
    private static final int VIEW_TYPE_AD = 0;
    private static final int VIEW_TYPE_CONTENT = 1;

    private final Activity activity;
    private final AdBannerView adView;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Never null, because setContentList replaces null with an empty list.
     */
    private List<? extends BloxContent> contentList = Collections.emptyList();

    public BloxContentListAdapter(Activity activity) {
        this.activity = activity;
        adView = new AdBannerView(activity, AD_LABEL);
    }

    /**
     * Replaces the items shown; null clears the list.
     */
    public void setContentList(List<? extends BloxContent> contentList) {
        if (contentList == null) {
            this.contentList = Collections.emptyList();
        } else {
            this.contentList = contentList;
        }
        LogUtils.LOGD(TAG, "items: " + this.contentList.size());
    }

    public List<? extends BloxContent> getContentList() {
        return contentList;
    }

    /** Number of ad rows before the items: 1 while there are items, else 0. */
    private int offset() {
        return contentList.isEmpty() ? 0 : 1;
    }

    @Override
    public int getCount() {
        return contentList.size() + offset();
    }

    /**
     * The item at the row, or null at the ad row.
     */
    @Override
    public Object getItem(int position) {
        if (position < offset()) {
            return null;
        }
        // Example: with 5 items, position 0 is the ad and positions 1..5 map to indices 0..4.
        return contentList.get(position - offset());
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the ad row appears or the list
        // changes.
        return position;
    }

    @Override
    public boolean isEmpty() {
        // Uses the same test as offset(), so an empty adapter has no ad row either.
        return contentList.isEmpty();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Separate view types keep ListView from passing the ad banner as convertView to a content
        // row.
        return position < offset() ? VIEW_TYPE_AD : VIEW_TYPE_CONTENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < offset()) {
            // The same banner instance is returned for the ad row every time.
            return adView;
        }
        View view = convertView;
        // Reuses a recycled content row when ListView offers one; otherwise inflates a new row.
        if (view == null) {
            view = activity.getLayoutInflater()
                    .inflate(R.layout.list_item_blox_content_new, parent, false);
        }
        BloxContent content = contentList.get(position - offset());

        TextView headlineTextView = (TextView) view.findViewById(R.id.headline);
        TextView prologueTextView = (TextView) view.findViewById(R.id.prologue);
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);

        headlineTextView.setText(content.getTitle());

        // A null or empty prologue hides the view. VISIBLE is set again explicitly because a
        // recycled row may have been hidden.
        if (TextUtils.isEmpty(content.getPrologue())) {
            prologueTextView.setVisibility(View.GONE);
        } else {
            prologueTextView.setText(content.getPrologue());
            prologueTextView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(content.getImageUrl())) {
            thumb.setVisibility(View.GONE);
        } else {
            // The image loader fills the reused ImageView asynchronously from the URL.
            imageLoader.displayImage(content.getImageUrl(), thumb);
            thumb.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public void resumeAd() {
        adView.resume();
    }

    public void pauseAd() {
        adView.pause();
    }

    public void destroyAd() {
        adView.destroy();
    }
}
