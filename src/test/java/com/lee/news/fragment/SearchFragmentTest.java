/*
 * Drives search from the editorial activity's menu. The search screen adds two action-bar tabs,
 * and queries go through the local feed server. Each tab lists its results, and each search is
 * also stored as a section named "search_" plus the query plus a kind, which count reads back
 * through the content provider. The test ends by opening a result in the pager activity, which
 * must hold one page.
 */
package com.lee.news.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.news.AppHost;
import com.lee.news.R;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.activity.EditorialActivity;
import com.lee.news.model.BloxContent;
import com.lee.news.provider.NewsReaderContract.Sections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search: both tabs list their results, a result opens, and the search is synced as a section. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * Null items are skipped, and a separator is added only after a title, so positions without
     * content add nothing to the string.
     */
    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BloxContent item = (BloxContent) list.getAdapter().getItem(i);
            if (item != null) {
                sb.append(sb.length() > 0 ? "|" : "").append(item.getTitle());
            }
        }
        return sb.toString();
    }

    @Test
    public void searchesArticlesAndPlacesAndOpensAResult() throws Exception {
        AppHost.startFeedServer();
        EditorialActivity activity = Robolectric.buildActivity(EditorialActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        // The search view appears only after the menu click's fragment work has run on the looper.
        AppHost.runUntil(() -> activity.findViewById(R.id.search) != null);
        EditText search = (EditText) activity.findViewById(R.id.search);
        ListView list = (ListView) activity.findViewById(R.id.content_list);
        TextView message = (TextView) activity.findViewById(R.id.loading_message);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(2, actionBar.getTabCount());
        // Runs the services started so far, which also removes them from the queue, so the
        // assertNull below sees only what the tab switches start.
        AppHost.runStartedServices();

        actionBar.selectTab(actionBar.getTabAt(1));
        actionBar.selectTab(actionBar.getTabAt(0));
        // Switching tabs with an empty query must start no service.
        assertNull("an empty query fetches nothing", shadowOf(activity).getNextStartedService());

        search.setText("budget");
        activity.findViewById(R.id.search_button).performClick();
        assertTrue(AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0));
        assertEquals("City Council approves 2026 budget|Insider: Inside the school district's budget gap", titles(list));
        // The stored section must reach two rows, the same count as the two titles listed.
        assertTrue("synced as a section", AppHost.runUntil(() -> count(activity, "search_budget_editorial") == 2));

        // The same query on the second tab finds nothing, so the no-results message is shown.
        actionBar.selectTab(actionBar.getTabAt(1));
        assertTrue(AppHost.runUntil(() -> message.getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.search_no_results), message.getText().toString());

        search.setText("restaurant");
        activity.findViewById(R.id.search_button).performClick();
        // The list must hold exactly one titled result.
        assertTrue(AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && "Capitol Bistro".equals(titles(list))));
        assertTrue(AppHost.runUntil(() -> count(activity, "search_restaurant_business") == 1));

        list.performItemClick(null, 1, 1);
        // The click must start the pager activity, and the pager then loads exactly one page.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentUriPagerActivity.class.getName(), open.getComponent().getClassName());
        ContentUriPagerActivity pager = Robolectric.buildActivity(ContentUriPagerActivity.class, open).setup().get();
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        assertTrue(AppHost.runUntil(() -> pages.getAdapter().getCount() == 1));
    }

    /**
     * Counts one section's rows through its content directory URI and closes the cursor.
     */
    private static int count(EditorialActivity activity, String section) {
        Cursor c = activity.getContentResolver().query(Sections.buildContentDirUri(section),
                new String[] {"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
