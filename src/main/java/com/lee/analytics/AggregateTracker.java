/*
 * Stores each analytics event as one row of the provider's analytics table, and keeps no state
 * between calls. Every public method maps its arguments onto the same three columns (event,
 * message, category) and passes them to insert. insert adds a creation time in seconds and writes
 * the row through the application context's ContentResolver on the calling thread. A single shared
 * instance is obtained through getInstance.
 */
package com.lee.analytics;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import android.content.ContentValues;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.NewsApplication;
import com.lee.news.config.TNConfig;
import com.lee.news.model.Article;
import com.lee.news.provider.NewsReaderContract.Analytics;

/**
 * Records every tracked event as a row of the provider's analytics table.
 */
public class AggregateTracker implements Tracker {
    private static final String TAG = makeLogTag("AggregateTracker");

    /**
     * Lazily created and guarded by the synchronized getInstance; the private constructor leaves
     * getInstance as the only way to get an instance.
     */
    private static AggregateTracker sInstance;

    private AggregateTracker() {
    }

    public static synchronized AggregateTracker getInstance() {
        if (sInstance == null) {
            sInstance = new AggregateTracker();
        }
        return sInstance;
    }

    @Override
    public void trackCustomEvent(String category, String action, String label) {
        // The columns are filled in a different order from the parameters: action becomes the
        // event, label the message and category the category.
        insert(action, label, category);
    }

    public void track(UIViewEvent event) {
        // The screen's simple class name goes in the category, so page views can be grouped by
        // screen and told apart by path.
        insert("PageView", event.getPath(), event.getScreen().getSimpleName());
    }

    public void track(TNConfig.TNMenuItem section) {
        if (section != null) {
            insert("HashSelected", section.getHashCode(), section.getName());
        }
    }

    public void track(Article article) {
        if (article != null) {
            insert("ArticleView", article.getId(), article.getTitle());
        }
    }

    public void trackError(String message, boolean fatal) {
        // The fatal flag is kept as the text "fatal" or "nonfatal" in the category column.
        insert("Error", message, fatal ? "fatal" : "nonfatal");
    }

    public void trackPerformance(String name, long ms) {
        // The duration is stored as text in the message column, for example 250 becomes "250".
        insert("Performance", String.valueOf(ms), name);
    }

    private void insert(String event, String message, String category) {
        LOGD(TAG, event + "; " + category + "; " + message);
        ContentValues values = new ContentValues();
        values.put(Analytics.EVENT, event);
        values.put(Analytics.MESSAGE, message);
        values.put(Analytics.CATEGORY, category);
        // Integer division truncates to whole seconds, so 1999 ms gives 1.
        values.put(Analytics.CREATED_AT, System.currentTimeMillis() / 1000);
        NewsApplication.getContext().getContentResolver().insert(Analytics.CONTENT_URI, values);
    }
}
