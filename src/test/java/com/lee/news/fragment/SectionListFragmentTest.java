/*
 * Covers browsing an editorial section and what leads on from it. open() launches the editorial
 * activity for a section hash and waits until both the adapter and the list hold the expected row
 * count. It then runs the services started so far, which clears the queue, so each test's intent
 * checks see only what its own actions start. The feed server is started before each test, and the
 * static subscription flag is reset after each one. The tests cover the header ad row, refreshing,
 * the offline toast, side-menu screens, the ad lifecycle, the adapter's position mapping, event
 * rows, the story pager with comments, and premium sign-in.
 */
package com.lee.news.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.news.AppHost;
import com.lee.news.R;
import com.lee.news.account.SubscriptionService;
import com.lee.news.activity.AccountLoginActivity;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.activity.EditorialActivity;
import com.lee.news.activity.FeedbackActivity;
import com.lee.news.activity.StatisticsActivity;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.ui.BloxContentHeaderAdAdapter;
import com.lee.news.ui.ads.AdBannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Browsing a section, reading a story in the pager, and the premium section's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SectionListFragmentTest {

    @Before
    public void startFeed() throws Exception {
        // startFeedServer returns at once when a server already listens, so calling it before
        // every test only starts it once.
        AppHost.startFeedServer();
    }

    @After
    public void signOut() {
        // setSubscribed is static, so without this reset the flag set in one test would carry into
        // later tests.
        SubscriptionService.setSubscribed(false);
    }

    /**
     * rows counts adapter entries, including the header ad position in sections that have one.
     */
    private static ActivityController<EditorialActivity> open(String sectionHash, int rows) throws Exception {
        ActivityController<EditorialActivity> controller = Robolectric.buildActivity(EditorialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditorialActivity.class)
                        .putExtra("sectionHash", sectionHash)).setup();
        ListView list = list(controller.get());
        // Also waiting on getChildCount makes sure the rows exist as laid-out views before tests
        // read them.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows));
        AppHost.runStartedServices();
        return controller;
    }

    private static SectionListFragment fragment(Activity activity) {
        return (SectionListFragment) ((EditorialActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    private static ListView list(Activity activity) {
        return fragment(activity).getListView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickRow(Activity activity, int position) {
        ListView list = list(activity);
        // Passes the real row view and the adapter's item id, as a user's tap would.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /**
     * Takes the next started activity intent from the queue and checks its target class.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void browsingShowsRowsUnderAnAdRefreshesAndSwitchesSections() throws Exception {
        ActivityController<EditorialActivity> controller = open("home", 5);
        EditorialActivity activity = controller.get();
        ListView list = list(activity);
        // Position 0 holds the ad banner, so content starts at position 1.
        assertEquals(R.id.blox_ad_view, list.getChildAt(0).getId());
        View row = list.getChildAt(1);
        assertEquals("City Council approves 2026 budget", text(row, R.id.headline));
        assertEquals("20 minutes ago", text(row, R.id.prologue));
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumb).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The refresh sync carries the section hash and a token of "section" plus the hash, so
        // "home" gives "sectionhome".
        Intent refresh = shadowOf(activity).getNextStartedService();
        assertEquals(BloxSyncService.ACTION_SYNC_SECTION, refresh.getAction());
        assertEquals("home", refresh.getStringExtra(BloxSyncService.EXTRA_SECTION_HASH));
        assertEquals("sectionhome", refresh.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN));
        // No toast appears while a network is available.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Calls the swipe-to-refresh callback directly.
        fragment(activity).onRefresh();
        assertEquals("a swipe syncs this section", "home", shadowOf(activity).getNextStartedService()
                .getStringExtra(BloxSyncService.EXTRA_SECTION_HASH));

        // A null active network makes the app treat the device as offline, so refresh shows a
        // toast instead of starting a sync.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals("No Internet Access", ShadowToast.getTextOfLatestToast());

        ListView menu = (ListView) activity.findViewById(R.id.side_menu);
        String[] entries = {"Local", "Statistics", "Feedback"};
        Class<?>[] screens = {EditorialActivity.class, StatisticsActivity.class, FeedbackActivity.class};
        // For each entry, clicks every menu item with that text and expects the matching screen
        // class. "Local" opens another editorial activity with sectionHash "local".
        for (int e = 0; e < entries.length; e++) {
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (entries[e].equals(menu.getAdapter().getItem(i))) {
                    menu.performItemClick(null, i, i);
                }
            }
            Intent next = nextStarted(activity, screens[e]);
            if (e == 0) {
                assertEquals("local", next.getStringExtra("sectionHash"));
            }
        }

        // Pausing and resuming the activity must reach the ad banner in the header row.
        controller.pause();
        assertEquals("paused", ((AdBannerView) list.getChildAt(0)).getState());
        controller.resume();
        assertEquals("resumed", ((AdBannerView) list.getChildAt(0)).getState());
    }

    @Test
    public void headerAdAdapterCountsContentRowsOnly() throws Exception {
        BloxContentHeaderAdAdapter withAd = (BloxContentHeaderAdAdapter) list(open("home", 5).get()).getAdapter();
        // With the ad, position 0 has no item and position 1 is a cursor whose column 1 holds the
        // item id. Content index 0 maps to list position 1 when the ad takes position 0, and to 0
        // without an ad.
        assertNull(withAd.getItem(0));
        assertEquals("council-budget", ((Cursor) withAd.getItem(1)).getString(1));
        assertEquals(1, withAd.positionToPartitionedPosition(0));

        BloxContentHeaderAdAdapter noAd = (BloxContentHeaderAdAdapter) list(open("local", 2).get()).getAdapter();
        assertEquals("lake-cleanup", ((Cursor) noAd.getItem(1)).getString(1));
        assertEquals(0, noAd.positionToPartitionedPosition(0));

        // Nothing in this test has synced the insider section, and no wait is made, so this
        // adapter has no rows.
        EditorialActivity empty = Robolectric.buildActivity(EditorialActivity.class,
                new Intent().putExtra("sectionHash", "insider")).setup().get();
        BloxContentHeaderAdAdapter none = (BloxContentHeaderAdAdapter) list(empty).getAdapter();
        assertTrue(none.isEmpty());
        assertFalse(withAd.isEmpty());
    }

    @Test
    public void eventRowsShowVenueAndTimes() throws Exception {
        ListView list = list(open("events", 1).get());
        View row = list.getChildAt(0);
        assertEquals("Jazz on the Square", text(row, R.id.headline));
        assertEquals("Capitol Square, Madison - 7:00 PM to 10:00 PM", text(row, R.id.prologue));

        // Stored again with no venue or end time, the event's recycled row drops the old details.
        ContentValues bare = new ContentValues();
        // The row is updated by id, and the section URI is then notified, so the list queries
        // again and binds the same recycled row with the new values.
        bare.putNull("cText11");
        bare.putNull("cText14");
        bare.putNull("cInt1");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.update(Content.CONTENT_URI, bare, "id=?", new String[] {"jazz-night"});
        resolver.notifyChange(Sections.buildContentDirUri("events"), null);
        // Passes only if binding hides the prologue when these fields are null, rather than
        // keeping the old text.
        assertTrue(AppHost.runUntil(() -> list.getChildAt(0).findViewById(R.id.prologue).getVisibility() == View.GONE));
    }

    @Test
    public void aRowOpensThePagerWhichPagesAndRefreshesComments() throws Exception {
        EditorialActivity activity = open("home", 5).get();
        clickRow(activity, 1);
        Intent open = nextStarted(activity, ContentUriPagerActivity.class);
        // The pager intent carries the clicked item's id.
        assertEquals("council-budget", open.getStringExtra("currentItemId"));

        ContentUriPagerActivity pager = Robolectric.buildActivity(ContentUriPagerActivity.class, open).setup().get();
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        // The home list has 5 rows, one of them the ad, so the pager gets 4 stories. Its adapter
        // is set once loading finishes, hence the null check.
        assertTrue(AppHost.runUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 4));
        // The pager takes its title from the section.
        assertEquals("Top Stories", pager.getTitle());
        assertEquals(0, pages.getCurrentItem());
        pages.setCurrentItem(1);
        // The page fragment's view is created on the looper, so the test waits for it.
        AppHost.runUntil(() -> shownPage(pages) != null);
        assertEquals("Badgers rally past Iowa in overtime", text(shownPage(pages), R.id.item_title));

        // Inside the pager, refresh syncs comments for the shown story instead of syncing the
        // section.
        shadowOf(pager).clickMenuItem(R.id.menu_refresh);
        Intent refresh = shadowOf(pager).getNextStartedService();
        assertEquals(BloxSyncService.ACTION_SYNC_CONTENT_ITEM_COMMENTS, refresh.getAction());
        assertEquals("badgers-win", refresh.getStringExtra(BloxSyncService.EXTRA_ITEM_ID));
        // Starting the service puts it in the queue, and runUntil then runs it until the comments
        // show in the page's HTML.
        pager.startService(refresh);
        assertTrue(AppHost.runUntil(() -> shownHtml(pages).contains("bucky4ever")));
    }

    private static View shownPage(ViewPager pages) {
        // instantiateItem returns the fragment already made for the current position.
        return ((Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem())).getView();
    }

    private static String shownHtml(ViewPager pages) {
        WebView body = (WebView) shownPage(pages).findViewById(R.id.item_body);
        // String.valueOf turns missing data into "null", so contains simply fails instead of
        // throwing.
        return String.valueOf(shadowOf(body).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aPremiumRowAsksForSignInAndOpensAfterASubscribedSignIn() throws Exception {
        EditorialActivity activity = open("insider", 2).get();
        // The insider section has no ad row, so position 0 is the premium story. The click opens
        // the login screen instead of the pager and passes the story's id.
        clickRow(activity, 0);
        Intent login = nextStarted(activity, AccountLoginActivity.class);
        assertEquals("insider-storefronts", login.getStringExtra("loginExtra"));

        AccountLoginActivity screen = Robolectric.buildActivity(AccountLoginActivity.class, login).setup().get();
        TextView message = (TextView) screen.findViewById(R.id.login_message);
        ((EditText) screen.findViewById(R.id.login_email)).setText("reader@news.example");
        // With only the email filled in, the login screen shows the empty-field message.
        screen.findViewById(R.id.login_button).performClick();
        assertEquals(screen.getString(R.string.login_empty), message.getText().toString());
        ((EditText) screen.findViewById(R.id.login_password)).setText("secret");
        screen.findViewById(R.id.login_button).performClick();
        // With both fields filled but no subscription, the login screen shows the not-subscribed
        // message and stays open.
        assertEquals(screen.getString(R.string.login_not_subscribed), message.getText().toString());
        assertFalse(screen.isFinishing());

        // The static flag makes the next sign-in count as subscribed.
        SubscriptionService.setSubscribed(true);
        screen.findViewById(R.id.login_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the login result back to the list activity, which then opens the premium story in
        // the pager.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Intent story = nextStarted(activity, ContentUriPagerActivity.class);
        assertEquals("insider-storefronts", story.getStringExtra("currentItemId"));
    }
}
