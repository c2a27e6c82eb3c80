/*
 * Base fragment for showing one BloxContent item taken from the "item" argument: its title, its
 * HTML from the subclass, and below it the comments. A CursorLoader reads the item's comments, and
 * onLoadFinished turns them into escaped HTML. showContent then reloads the web view with the
 * content followed by that HTML. Subclasses provide the content and the refresh, and call
 * trackView when they want the page view logged.
 */
package com.lee.news.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.model.BloxContent;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;

/**
 * Shows one item (the "item" argument): its title, its HTML content and its comments.
 */
public abstract class BloxDisplayItemFragment extends NewsReaderBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag("BloxDisplayItemFragment");

    private static final String[] COMMENTS_PROJECTION = {
            "_id", "username", "body", "timestamp"
    };
    /**
     * Indexes into COMMENTS_PROJECTION; "_id" and "timestamp" are queried but not read.
     */
    private static final int COMMENT_USER_NAME = 1;
    private static final int COMMENT_BODY = 2;

    protected BloxContent item;
    protected String itemId;

    private WebView bodyView;
    /**
     * Starts empty so the first display has no comments; it is also compared with each new load to
     * skip reloads that change nothing.
     */
    private String commentsHtml = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        item = getItem();
        // Kept so the comments URI and the tracked path don't need the item again.
        itemId = item.getId();
    }

    protected BloxContent getItem() {
        // The argument must be a Serializable BloxContent under "item"; anything else fails the
        // cast.
        return (BloxContent) getArguments().getSerializable("item");
    }

    /**
     * The item's HTML shown in the web view.
     */
    protected abstract String getItemContent();

    protected abstract void onRefresh(boolean manual);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_item, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.item_title);
        titleView.setText(item.getTitle());
        bodyView = (WebView) view.findViewById(R.id.item_body);
        // Shows the content right away with whatever comments are already held, so a recreated
        // view keeps comments loaded before.
        showContent();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started once the activity exists, because the loader is built with getActivity().
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a comment load that finishes after the view is gone skips showContent.
        bodyView = null;
    }

    private void showContent() {
        String content = getItemContent();
        // A null content shows as empty, leaving only the comments.
        String html = (content == null ? "" : content) + commentsHtml;
        // No base URL, so relative links in the HTML have nothing to resolve against.
        bodyView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    protected void trackView() {
        // Uses the concrete subclass as the screen and "/item/" followed by the id as the path.
        tracker.track(new UIViewEvent(getClass(), "/item/" + itemId));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.item, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_refresh) {
            // manual=true tells the subclass the user asked for the refresh.
            onRefresh(true);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Queries only the comments of this item, with no selection or sort order.
        return new CursorLoader(getActivity(),
                NewsReaderContract.Content.buildCommentsDirUri(itemId),
                COMMENTS_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LogUtils.LOGD(TAG, "comments for " + itemId + ": " + cursor.getCount());
        StringBuilder html = new StringBuilder();
        // With no rows the HTML stays empty, so a first load with no comments matches the initial
        // "" and causes no reload.
        if (cursor.moveToFirst()) {
            html.append("<h3>Comments</h3><ul>");
            // Two comments give "<h3>Comments</h3><ul><li><b>u1</b>: a</li><li><b>u2</b>:
            // b</li></ul>".
            do {
                html.append("<li><b>")
                        .append(encode(cursor.getString(COMMENT_USER_NAME)))
                        .append("</b>: ")
                        .append(encode(cursor.getString(COMMENT_BODY)))
                        .append("</li>");
            } while (cursor.moveToNext());
            html.append("</ul>");
        }
        // The page is only reloaded when the comments changed.
        if (!commentsHtml.equals(html.toString())) {
            commentsHtml = html.toString();
            if (bodyView != null) {
                showContent();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The comments were copied into commentsHtml, so no cursor is held.
        LogUtils.LOGD(TAG, "comments loader reset for " + itemId);
    }

    private static String encode(String text) {
        // Escapes HTML special characters so a user name or comment can't add markup; null becomes
        // an empty string.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
