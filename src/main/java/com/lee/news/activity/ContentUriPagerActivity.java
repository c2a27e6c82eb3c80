/*
 * Pages through all rows of the content URI passed in the "sectionUri" extra, one ArticleFragment
 * per row. A CursorLoader queries the URI, and onLoadFinished copies each row into an Article and
 * hands the list to the pager adapter. The first load that returns rows jumps to the row whose id
 * matches the "currentItemId" extra, or to the first row if none does. Later reloads replace the
 * list but keep the page that is showing.
 */
package com.lee.news.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.lee.news.R;
import com.lee.news.fragment.ArticleFragment;
import com.lee.news.model.Article;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Pages through the items of a content URI (a section's list or a single item), one
 * ArticleFragment per row, opening at the requested item.
 */
public class ContentUriPagerActivity extends ActionBarActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag("ContentUriPagerActivity");

    private static final String SECTION_URI_EXTRA = "sectionUri";
    private static final String CURRENT_ITEM_ID_EXTRA = "currentItemId";
    private static final String CONTENT_SOURCE_NAME_EXTRA = "contentSourceName";

    /**
     * The constants below are indexes into this array: ID=1 reads "id", BODY=5 reads
     * "cTextNoCase1"; "_id" at index 0 is queried but never read.
     */
    private static final String[] PROJECTION = {
            "_id", "id", "title", "cText4", "preview_300", "cTextNoCase1"
    };
    private static final int ID = 1;
    private static final int TITLE = 2;
    private static final int PROLOGUE = 3;
    private static final int PREVIEW_IMAGE = 4;
    private static final int BODY = 5;

    private ViewPager pager;
    private ArticlePagerAdapter pagerAdapter;
    private Uri sectionUri;
    private String currentItemId;
    /**
     * Set once the pager has been moved to the requested item, so reloads don't move it again.
     */
    private boolean positioned;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the views this activity inflates get its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_pager);

        Bundle extras = getIntent().getExtras();
        sectionUri = Uri.parse(extras.getString(SECTION_URI_EXTRA));
        // May be null, in which case no row matches and the pager opens at position 0.
        currentItemId = extras.getString(CURRENT_ITEM_ID_EXTRA);
        String contentSourceName = extras.getString(CONTENT_SOURCE_NAME_EXTRA);
        if (contentSourceName != null) {
            setTitle(contentSourceName);
        }
        LogUtils.LOGD(TAG, "uri: " + sectionUri + "; item: " + currentItemId);

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Loader id 0; on recreation initLoader reattaches to the existing loader instead of
        // querying again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // No selection or sort order, so pages follow the provider's default row order.
        return new CursorLoader(this, sectionUri, PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<Article> articles = new ArrayList<Article>();
        int currentPosition = 0;
        while (cursor.moveToNext()) {
            // The cursor starts before the first row, so moveToNext visits every row once and
            // stops after the last.
            Article article = new Article(cursor.getString(ID), cursor.getString(TITLE),
                    cursor.getString(PROLOGUE), cursor.getString(PREVIEW_IMAGE), cursor.getString(BODY));
            // articles.size() is the index the article is about to take: for row ids "a", "b", "c"
            // and currentItemId "b", the match is seen when size is 1, so the position is 1. If
            // ids repeat, the last match wins.
            if (article.getId() != null && article.getId().equals(currentItemId)) {
                currentPosition = articles.size();
            }
            articles.add(article);
        }
        LogUtils.LOGD(TAG, "loaded " + articles.size() + " items");

        pagerAdapter.setArticles(articles);
        // Only the first load opens the requested item; later reloads keep the page shown.
        if (!positioned && !articles.isEmpty()) {
            positioned = true;
            // false jumps straight to the page without the scroll animation.
            pager.setCurrentItem(currentPosition, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The rows were copied into articles, so no cursor is held.
        LogUtils.LOGD(TAG, "loader reset");
    }

    /**
     * Static, so it holds no reference to the activity; FragmentStatePagerAdapter keeps only the
     * pages near the current one and saves the state of the rest.
     */
    private static class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Starts empty, so getCount is 0 and no page is built before the first load.
         */
        private List<Article> articles = new ArrayList<Article>();

        ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void setArticles(List<Article> articles) {
            this.articles = articles;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment from the article at that position whenever the pager asks for
            // that page.
            return ArticleFragment.newInstance(articles.get(position));
        }

        @Override
        public int getCount() {
            return articles.size();
        }
    }
}
