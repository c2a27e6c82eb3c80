/*
 * Under Robolectric the application's onCreate has already run before each test, and the first
 * test checks what it leaves behind: a started section sync, a scheduled sync-all alarm,
 * initialized libraries, a cleared first-load flag and an analytics row. That test then opens the
 * launcher activity against the local feed server and waits for the home list. Other tests clear
 * preferences and call onCreate again to check how credentials move from the old store, check the
 * subscription window, and swap private fields by reflection to rebuild the hash-to-URL map.
 */
package com.lee.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lee.news.activity.EditorialActivity;
import com.lee.news.config.TNConfig;
import com.lee.news.fragment.SectionListFragment;
import com.lee.news.provider.NewsReaderContract;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.sync.RequestQueueManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/** The start: NewsApplication.onCreate, then the launcher showing the home section. */
@RunWith(RobolectricTestRunner.class)
public class NewsApplicationTest {

    /**
     * Robolectric makes a new application for each test, so preferences written in one test do not
     * carry into the next.
     */
    private final NewsApplication app = (NewsApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void startsAndShowsTheHomeSection() throws Exception {
        // The first service intent that onCreate started should be the section sync.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(BloxSyncService.ACTION_SYNC_SECTION, sync.getAction());
        // The default here is true, so the check passes only if onCreate wrote false.
        assertFalse(prefs.getBoolean("first_application_load", true));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's operation is a PendingIntent, and two shadows unwrap it to the intent it was
        // built from.
        assertEquals(BloxSyncService.ACTION_SYNC_ALL, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getAction());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(RequestQueueManager.getInstance());
        assertSame(app, UAirship.getApplicationContext());
        assertEquals("Lato-Regular.ttf", CalligraphyConfig.get().getFontPath());
        // Column 1 is "category" because the projection lists event first and category second.
        Cursor c = app.getContentResolver().query(NewsReaderContract.Analytics.CONTENT_URI,
                new String[] {"event", "category"}, null, null, null);
        // moveToFirst returns false on an empty cursor, so this fails if onCreate logged no
        // analytics row.
        assertTrue(c.moveToFirst());
        assertEquals("NewsApplicationInitialization", c.getString(1));

        AppHost.startFeedServer();
        EditorialActivity activity = Robolectric.buildActivity(EditorialActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof SectionListFragment);
        assertEquals("Top Stories", activity.getTitle());
        ListView list = ((SectionListFragment) shown).getListView();
        // runUntil runs the sync service the activity started, and the main looper, until the home
        // list holds 5 rows. It returns false when its time-out passes.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 5));
    }

    @Test
    public void syncOldPrefsMovesCredentialsOnlyIntoAnEmptyStore() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences old = app.getSharedPreferences("LeeNews", 0);
        old.edit().putString("email", "old@news.example").putString("password", "pw").commit();
        // With the first-load flag removed, the next onCreate treats the launch as the first one
        // and runs the credential move.
        prefs.edit().remove("first_application_load").commit();
        app.onCreate();
        // Values stored under "email" and "password" in the old store come back as "user_email"
        // and "user_password" in the default preferences, and the old store is emptied.
        assertEquals("old@news.example", prefs.getString("user_email", null));
        assertEquals("pw", prefs.getString("user_password", null));
        assertTrue(old.getAll().isEmpty());

        // Second round: the new store already has an email, so the old value is not copied, but
        // the old store is still emptied.
        old.edit().putString("email", "other@news.example").commit();
        prefs.edit().remove("first_application_load").commit();
        app.onCreate();
        assertEquals("the new store wins", "old@news.example", prefs.getString("user_email", null));
        assertTrue(old.getAll().isEmpty());

        // The flag written by the previous onCreate is left in place, so this call leaves the old
        // store untouched.
        old.edit().putString("email", "again@news.example").commit();
        app.onCreate();
        assertEquals("only on the first launch", "again@news.example", old.getString("email", null));
    }

    @Test
    public void subscriptionLastsFromItsDayAndIsKeptOnceTrue() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertFalse(app.isUserSubscribed());
        // The stored value is a day of the year. Today plus 31 counts as not subscribed and today
        // plus 30 as subscribed. For example, on day 100 a value of 131 fails and 130 passes.
        prefs.edit().putInt("user_subscription", today + 31).commit();
        assertFalse(app.isUserSubscribed());
        prefs.edit().putInt("user_subscription", today + 30).commit();
        assertTrue(app.isUserSubscribed());
        prefs.edit().remove("user_subscription").commit();
        // Once isUserSubscribed has returned true, the result is kept, so removing the preference
        // does not turn it off.
        assertTrue("cached once true", app.isUserSubscribed());
    }

    @Test
    public void hashToUrlMapHoldsEditorialSectionsCategoriesAndBusinessSearchesOnlyOnce() throws Exception {
        // The map keeps its order, and the home section comes first.
        assertEquals("home", app.getHashToUrlMap().keySet().asList().get(0));
        // Calendar categories get keys prefixed "cal_", and their URLs point at the feed server's
        // port.
        assertEquals("http://127.0.0.1:8765/calendar/category/arts.json", app.getHashToUrlMap().get("cal_arts"));
        assertTrue(app.getHashToUrlMap().containsKey("qs_restaurants"));
        // A menu entry named statistics gets no map entry.
        assertFalse(app.getHashToUrlMap().containsKey("statistics"));

        Field config = NewsApplication.class.getDeclaredField("tnConfigData");
        config.setAccessible(true);
        // Gson's fromJson reads leniently, so the single-quoted JSON parses. In this config an
        // editorial section and a calendar category share the hash "h".
        config.set(app, new Gson().fromJson("{'menu':[{'name':'N','sections':[{'name':'A','type':'EDITORIAL',"
                + "'hashCode':'h','url':'a'}]}],'calendarCategories':[{'hashCode':'h','url':'c'}],"
                + "'quickSearches':[]}", TNConfig.class));
        Field map = NewsApplication.class.getDeclaredField("hashToUrlMap");
        map.setAccessible(true);
        // Clearing the cached map makes the next getHashToUrlMap call build it again from the
        // swapped config.
        map.set(app, null);
        try {
            app.getHashToUrlMap();
            fail("duplicate hash accepted");
        } catch (IllegalArgumentException expected) {
            // hashes must be unique
        }
    }
}
