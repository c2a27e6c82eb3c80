/*
 * Shows one news article that arrives in its arguments under the key "item" and is read through
 * the inherited `item` field. The base class renders whatever getItemContent returns, which here
 * is the article body. The options menu drops the event and contact entries. A refresh asks
 * BloxSyncService to sync the item's comments. Becoming visible records a tracking call for the
 * article.
 */
package com.lee.news.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.lee.news.R;
import com.lee.news.model.Article;
import com.lee.news.sync.BloxSyncService;
import com.lee.util.LogUtils;

/**
 * This fragment shows a news article.
 */
public class ArticleFragment extends BloxDisplayItemFragment {

    private static final String TAG = LogUtils.makeLogTag("ArticleFragment");
    private Article mArticle;

    /**
     * Returns a new instance of this fragment
     */
    public static ArticleFragment newInstance(Article article) {
        ArticleFragment instance = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", article);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The article is captured once here, after super.onCreate has run, and trackView later
        // reports this reference.
        mArticle = (Article)item;
    }

    @Override
    protected String getItemContent() {
        if (item == null) {
            // If `item` is still unset, it is loaded from getItem first, and the cast below
            // assumes the result is an Article.
            item = getItem();
        }
        return ((Article) item).getBody();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (item == null) {
            item = getItem();
        }
        // Removes the event and contact actions so that they are not offered for an article.
        menu.removeItem(R.id.menu_event);
        menu.removeItem(R.id.menu_contact);
    }

    @Override
    protected void onRefresh(boolean manual) {
        LogUtils.LOGD(TAG, "refreshing content");

        LogUtils.LOGD(TAG, "id: "+itemId);
        Intent intent = new Intent(getActivity(), BloxSyncService.class);
        intent.setAction(BloxSyncService.ACTION_SYNC_CONTENT_ITEM_COMMENTS);
        intent.putExtra(BloxSyncService.EXTRA_ITEM_ID, itemId);
        // The manual extra is sent as true whatever the `manual` argument holds.
        intent.putExtra(BloxSyncService.EXTRA_MANUAL_SYNC, true);
        getActivity().startService(intent);
        LogUtils.LOGD(TAG, "sent refresh intent");
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Each time the fragment becomes visible, a tracking call is sent after the superclass
        // handling.
        trackView();
    }

    @Override
    protected void trackView() {
        super.trackView();
        tracker.track(mArticle);
    }
}
