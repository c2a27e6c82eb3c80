/*
 * Runs each BloxSyncService action against the HTTP feed at PREFIX and checks the rows the
 * provider ends up holding, the sync events broadcast for each token, and the alarm set by the
 * boot receiver. setUp registers a receiver that records each broadcast as "token:event" in
 * arrival order. Tests wait on those records, or on the count, ids and comments helpers, with
 * AppHost.runUntil. Actions are sent with startService, or straight to onHandleIntent on a built
 * service when the order of two syncs matters.
 */
package com.lee.news.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.lee.news.AppHost;
import com.lee.news.NewsApplication;
import com.lee.news.provider.NewsReaderContract.Analytics;
import com.lee.news.provider.NewsReaderContract.Comments;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Sections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Each BloxSyncService action against the feed stand-in, and the boot receiver's alarm. */
@RunWith(RobolectricTestRunner.class)
public class BloxSyncServiceTest {

    /**
     * The search tests append a path to this base; the path "missing" makes the request fail.
     */
    private static final String PREFIX = "http://127.0.0.1:8765/feed/";
    private NewsApplication app;
    /**
     * Filled by the receiver in arrival order; a sync started without a token is recorded as
     * "null:event".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startFeedServer();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
        AppHost.runStartedServices();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN) + ":"
                        + intent.getStringExtra(BloxSyncService.EXTRA_SYNC_EVENT));
            }
        }, new IntentFilter(BloxSyncService.ACTION_SYNC_EVENT));
    }

    /**
     * Alternating key and value string extras on an intent that targets BloxSyncService with the
     * given action.
     */
    private Intent intent(String action, String... extras) {
        Intent intent = new Intent(app, BloxSyncService.class).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private void start(String action, String... extras) {
        app.startService(intent(action, extras));
    }

    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, new String[] {"_id", "id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Joins the id column in cursor order with commas, so comparing the string also checks the
     * order of the section's stories.
     */
    private String ids(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, new String[] {"_id", "id"}, null, null, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(sb.length() > 0 ? "," : "").append(c.getString(1));
        }
        c.close();
        return sb.toString();
    }

    private int comments(String id) {
        Cursor c = app.getContentResolver().query(Content.buildCommentsDirUri(id), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void sectionAndSearchSyncsStoreTheListAndBroadcastTheToken() throws Exception {
        // The token t1 must appear first as sync_queued, then with sync_response, and finally with
        // sync_complete.
        start(BloxSyncService.ACTION_SYNC_SECTION, BloxSyncService.EXTRA_SECTION_HASH, "sports",
                BloxSyncService.EXTRA_SYNC_TOKEN, "t1");
        assertTrue(AppHost.runUntil(() -> events.contains("t1:sync_complete")));
        assertEquals("badgers-win,hockey-preview", ids(Sections.buildContentDirUri("sports")));
        assertEquals("t1:sync_queued", events.get(0));
        assertTrue(events.contains("t1:sync_response"));

        // weather is not a known hash, so the sync falls back to home, which the feed fills with 4
        // stories.
        start(BloxSyncService.ACTION_SYNC_SECTION, BloxSyncService.EXTRA_SECTION_HASH, "weather");
        assertTrue("an unknown hash syncs home", AppHost.runUntil(() -> count(Sections.buildContentDirUri("home")) == 4));

        // Search results are stored under a section named "search_" followed by the query.
        start(BloxSyncService.ACTION_SYNC_SEARCH, BloxSyncService.EXTRA_SEARCH_QUERY, "budget_editorial",
                BloxSyncService.EXTRA_SEARCH_URL, PREFIX + "search.json?q=budget");
        assertTrue(AppHost.runUntil(() -> count(Sections.buildContentDirUri("search_budget_editorial")) == 2));
    }

    @Test
    public void eachSyncBroadcastsItsOwnToken() throws Exception {
        // One service handles both intents before either response arrives, as Android's worker does.
        BloxSyncService service = Robolectric.buildService(BloxSyncService.class).create().get();
        service.onHandleIntent(intent(BloxSyncService.ACTION_SYNC_SECTION, BloxSyncService.EXTRA_SECTION_HASH, "sports",
                BloxSyncService.EXTRA_SYNC_TOKEN, "t3"));
        service.onHandleIntent(intent(BloxSyncService.ACTION_SYNC_CONTENT_ITEM, BloxSyncService.EXTRA_ITEM_ID, "badgers-win",
                BloxSyncService.EXTRA_SYNC_TOKEN, "t4"));
        // Both syncs are in flight at once, so one sync_response per token shows that each
        // response is matched to its own token.
        assertTrue(AppHost.runUntil(() -> events.contains("t3:sync_complete") && events.contains("t4:sync_complete")));
        assertEquals(events.toString(), 1, Collections.frequency(events, "t3:sync_response"));
        assertEquals(1, Collections.frequency(events, "t4:sync_response"));
    }

    @Test
    public void itemSyncsStoreTheItemAndItsComments() throws Exception {
        // council-budget is synced with comments (3 expected). badgers-win is synced without
        // comments but into the inbox section, so it gets a link and 0 comments. The calendar item
        // jazz-night is synced with comments (1 expected) and stored with its venue in cText11.
        app.startService(intent(BloxSyncService.ACTION_SYNC_CONTENT_ITEM, BloxSyncService.EXTRA_ITEM_ID,
                "council-budget").putExtra(BloxSyncService.EXTRA_SYNC_ITEM_COMMENTS, true));
        start(BloxSyncService.ACTION_SYNC_CONTENT_ITEM, BloxSyncService.EXTRA_ITEM_ID, "badgers-win",
                BloxSyncService.EXTRA_SECTION_HASH, "inbox");
        app.startService(intent(BloxSyncService.ACTION_SYNC_CALENDAR_ITEM, BloxSyncService.EXTRA_ITEM_ID,
                "jazz-night").putExtra(BloxSyncService.EXTRA_SYNC_ITEM_COMMENTS, true));
        assertTrue(AppHost.runUntil(() -> comments("council-budget") == 3 && comments("jazz-night") == 1
                && count(Sections.buildContentDirUri("inbox")) == 1));
        assertEquals(1, count(Content.buildContentUri("council-budget")));
        assertEquals(0, comments("badgers-win"));
        Cursor c = app.getContentResolver().query(Content.buildContentUri("jazz-night"),
                new String[] {"type", "cText11"}, null, null, null);
        c.moveToFirst();
        assertEquals("event", c.getString(0));
        assertEquals("Capitol Square", c.getString(1));

        // The comments-only action fetches 2 comments for badgers-win, which had none after the
        // item sync.
        start(BloxSyncService.ACTION_SYNC_CONTENT_ITEM_COMMENTS, BloxSyncService.EXTRA_ITEM_ID, "badgers-win");
        assertTrue(AppHost.runUntil(() -> comments("badgers-win") == 2));
        // jazz-night's comments are deleted first, so a count of 1 can only come from the calendar
        // comments action.
        app.getContentResolver().delete(Comments.CONTENT_URI, "content_uuid=?", new String[] {"jazz-night"});
        start(BloxSyncService.ACTION_SYNC_CALENDAR_ITEM_COMMENTS, BloxSyncService.EXTRA_ITEM_ID, "jazz-night");
        assertTrue(AppHost.runUntil(() -> comments("jazz-night") == 1));
    }

    @Test
    public void syncAllPrunesSyncsHomeCalendarAndSeenSectionsAndEmptiesTheCache() throws Exception {
        // stale is 10 days old, old enough for the sync-all prune to remove it.
        ContentValues old = new ContentValues();
        old.put("id", "stale");
        old.put("created_at", System.currentTimeMillis() / 1000 - 10 * 86400);
        app.getContentResolver().insert(Content.CONTENT_URI, old);
        // A recent HashSelected event makes local a recently seen section, so sync-all also syncs
        // local.
        ContentValues seen = new ContentValues();
        seen.put("event", "HashSelected");
        seen.put("message", "local");
        seen.put("created_at", System.currentTimeMillis() / 1000);
        app.getContentResolver().insert(Analytics.CONTENT_URI, seen);
        // A cached article file that sync-all must delete.
        File cached = new File(app.getArticleCacheDir(), "council-budget.html");
        assertTrue(cached.createNewFile());

        start(BloxSyncService.ACTION_SYNC_ALL);
        // Sync-all has to fill home, the calendar section cal_arts and the seen section local
        // before the prune and cache checks below.
        assertTrue(AppHost.runUntil(() -> count(Sections.buildContentDirUri("home")) == 4
                && count(Sections.buildContentDirUri("cal_arts")) == 1
                && count(Sections.buildContentDirUri("local")) == 2));
        assertEquals(0, count(Content.buildContentUri("stale")));
        assertFalse(cached.exists());
    }

    @Test
    public void aFailedRequestBroadcastsSyncError() throws Exception {
        // The missing path makes the request fail, which must be broadcast as sync_error for token
        // t2.
        start(BloxSyncService.ACTION_SYNC_SEARCH, BloxSyncService.EXTRA_SEARCH_QUERY, "x_editorial",
                BloxSyncService.EXTRA_SEARCH_URL, PREFIX + "missing", BloxSyncService.EXTRA_SYNC_TOKEN, "t2");
        assertTrue(AppHost.runUntil(() -> events.contains("t2:sync_error")));
    }

    @Test
    public void anUnknownActionIsRefused() {
        BloxSyncService service = Robolectric.buildService(BloxSyncService.class).create().get();
        try {
            // An action the service does not handle throws IllegalArgumentException.
            service.onHandleIntent(new Intent("com.gomadison.news.action.SYNC_WEATHER"));
            fail("unknown action accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void bootSetsTheRepeatingSyncAllAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // the first launch set it already
        alarmManager.cancel(alarms.getNextScheduledAlarm().operation);
        // ACTION_TIME_CHANGED must not set the alarm, so none is scheduled afterwards.
        new BloxSyncBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(alarms.getNextScheduledAlarm());

        // ACTION_BOOT_COMPLETED sets a repeating alarm every half day, and its pending intent
        // carries the sync-all action.
        new BloxSyncBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        Intent sync = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BloxSyncService.ACTION_SYNC_ALL, sync.getAction());
    }
}
