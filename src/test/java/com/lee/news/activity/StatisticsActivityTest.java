/*
 * Drives the statistics screen. The list shows one level of entries, and clicking an entry goes
 * down a level. Clicking a leaf hides the list and loads that entry's page into the WebView. Back
 * closes the page first, then climbs one level per press, and finishes the activity only at the
 * top level.
 */
package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lee.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Statistics: res/xml/webdata.xml drilled down, a leaf opened in the WebView, Back walking up. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

    /**
     * Joins each adapter item's string form with "|", for example "Schools|Crime".
     */
    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(list.getAdapter().getItem(i));
        }
        return sb.toString();
    }

    private static void click(ListView list, int position) {
        // A null view is enough for the click here, and the position is also used as the id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void drillsDownOpensALeafAndBackWalksUp() {
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.statList);
        WebView web = (WebView) activity.findViewById(R.id.statWebView);
        assertEquals("Schools|Crime", titles(list));

        click(list, 1);
        assertEquals("Incidents by district|Traffic stops", titles(list));
        click(list, 1);
        // Opening a leaf hides the list so the WebView shows the page.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("http://127.0.0.1:8765/stats/traffic.html", shadowOf(web).getLastLoadedUrl());

        // Passes a null event, so this works only while the handler decides by the key code alone.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Back closes the page first", View.VISIBLE, list.getVisibility());
        assertEquals("Incidents by district|Traffic stops", titles(list));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Schools|Crime", titles(list));
        // The second Back went up to the top level without finishing; only the third Back finishes
        // the activity.
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }
}
