/*
 * Drives the push receiver with broadcasts under Robolectric. A received push must start a section
 * sync, and an opened notification must either route the link into the inbox screen or send it to
 * the editorial list. The inbox screen then opens the story pager and finishes. The editorial list
 * opens the pager at the stored story it matches to the alert. Analytics events are checked by
 * scanning the analytics table for an event name.
 */
package com.lee.news.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lee.news.AppHost;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.activity.EditorialActivity;
import com.lee.news.activity.InboxActivity;
import com.lee.news.provider.NewsReaderContract;
import com.lee.news.sync.BloxSyncService;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: a received push syncs, an opened notification opens its story in the inbox or the list. */
@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.startFeedServer();
        AppHost.runStartedServices();
    }

    /**
     * Sends the Airship action with the alert and link extras, idles the main looper so the
     * receiver has run before returning, and returns the next started activity, which is null when
     * nothing was started.
     */
    private Intent push(String action, String alert, String link) {
        app.sendBroadcast(new Intent(action).putExtra(PushMessage.EXTRA_ALERT, alert).putExtra("link", link));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent opened(Class<?> screen) throws Exception {
        // The one-element array lets the lambda store its result, because captured locals must be
        // effectively final. getNextStartedActivity consumes each intent it returns, so the
        // polling keeps the first activity it finds.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Scans every analytics row and returns true when any event column equals the action; the
     * cursor is closed before returning.
     */
    private boolean tracked(String action) {
        Cursor c = app.getContentResolver().query(NewsReaderContract.Analytics.CONTENT_URI,
                new String[] {"event"}, null, null, null);
        boolean found = false;
        while (c.moveToNext()) {
            found |= action.equals(c.getString(0));
        }
        c.close();
        return found;
    }

    @Test
    public void aReceivedPushStartsASectionSync() {
        push(AirshipReceiver.ACTION_PUSH_RECEIVED, "Budget passes", null);
        // A received push starts no activity, only the section sync service.
        assertEquals(BloxSyncService.ACTION_SYNC_SECTION, shadowOf(app).getNextStartedService().getAction());
        assertTrue(tracked("PushReceived"));
    }

    @Test
    public void anOpenedStoryLinkIsSyncedIntoTheInboxAndOpened() throws Exception {
        Intent inbox = push(AirshipReceiver.ACTION_NOTIFICATION_OPENED, "Badgers win",
                "http://news.example/article/badgers-win");
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        // The id passed on is the link's last path segment.
        assertEquals("badgers-win", inbox.getStringExtra("deepPushId"));
        assertTrue(tracked("PushRead"));

        // setup drives the activity through its lifecycle. The inbox screen then has to start the
        // pager with the pushed id and the fromDeepPush flag, and finish itself.
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class, inbox).setup().get();
        Intent story = opened(ContentUriPagerActivity.class);
        assertEquals("badgers-win", story.getStringExtra("currentItemId"));
        assertTrue(story.getBooleanExtra("fromDeepPush", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyOtherLinkOpensTheListAtThePushedTitle() throws Exception {
        // The link's path type is not one that routes to the inbox, so the receiver records
        // LinkNotMatched and opens the list. The expected id is the stored story the list matches
        // to the alert text.
        Intent list = push(AirshipReceiver.ACTION_NOTIFICATION_OPENED, "Badgers rally past Iowa in overtime",
                "http://news.example/event/jazz-night");
        assertEquals(EditorialActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(tracked("LinkNotMatched"));

        Robolectric.buildActivity(EditorialActivity.class, list).setup();
        assertEquals("badgers-win", opened(ContentUriPagerActivity.class).getStringExtra("currentItemId"));
    }

    @Test
    public void onlyHttpStoryLinksWithAnIdOpenTheInbox() {
        // Each of these goes to the editorial list: no link, an empty link, an https scheme, an
        // article path with no id, and a gallery path.
        String[] editorial = {null, "", "https://news.example/article/a1", "http://news.example/article/",
                "http://news.example/gallery/g1"};
        for (String link : editorial) {
            UrbanAirshipReceiver.launchNotificationActivity(app, "t", link);
            // The link is used as the assertion message so that a failure names its case; null
            // prints as "null".
            assertEquals(link, EditorialActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Collection links also open the inbox, with the id from the last segment and a data URI
        // that keeps the path under the app's own scheme.
        UrbanAirshipReceiver.launchNotificationActivity(app, "t", "http://news.example/collection/c9");
        Intent inbox = shadowOf(app).getNextStartedActivity();
        assertEquals("c9", inbox.getStringExtra("deepPushId"));
        assertEquals("newsdotexample://com.gomadison.news/collection/c9", inbox.getDataString());
        // The exact equality shows FLAG_ACTIVITY_NEW_TASK is the only flag; it is needed because
        // the activity is started from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, inbox.getFlags());
    }
}
