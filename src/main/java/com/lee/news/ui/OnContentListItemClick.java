/*
 * Click listener for the search results list. It reads the clicked item from the adapter, records
 * a search analytics event with the item's title, and opens ContentUriPagerActivity on that item's
 * content URI.
 */
package com.lee.news.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lee.analytics.AggregateTracker;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.model.BloxContent;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;

/**
 * Opens a clicked search result in the pager; the ad row is ignored.
 */
public class OnContentListItemClick implements AdapterView.OnItemClickListener {

    private static final String TAG = LogUtils.makeLogTag("OnContentListItemClick");

    private final Activity activity;

    public OnContentListItemClick(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BloxContent content = (BloxContent) parent.getItemAtPosition(position);
        // BloxContentListAdapter returns null for its ad row, so a click on the ad does nothing.
        if (content == null) {
            return;
        }
        LogUtils.LOGD(TAG, "open: " + content.getId());
        AggregateTracker.getInstance().trackCustomEvent("Search", "ResultSelected",
                content.getTitle());
        Intent intent = new Intent(activity, ContentUriPagerActivity.class);
        // Points the pager at this one item's URI and marks the same id as the current item.
        intent.putExtra("sectionUri",
                NewsReaderContract.Content.buildContentUri(content.getId()).toString());
        intent.putExtra("currentItemId", content.getId());
        intent.putExtra("contentSourceName", "Search");
        activity.startActivity(intent);
    }
}
