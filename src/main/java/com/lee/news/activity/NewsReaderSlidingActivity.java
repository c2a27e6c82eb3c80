/*
 * Base activity for the app's screens: a drawer listing the config menu's headers and sections
 * around a content frame that subclasses fill. onCreate builds the drawer from the config, with
 * menuItems and the adapter's names kept index for index, and overrides setContentView so a
 * subclass's layout lands inside the frame. A click on a section logs it and starts the activity
 * for its type. The search action puts a SearchFragment on the back stack, and a back stack
 * listener puts the action bar back to standard navigation once that stack is empty.
 */
package com.lee.news.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lee.analytics.AggregateTracker;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.fragment.SearchFragment;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity: a side menu drawer of the config's sections around a content frame, plus the
 * search and refresh actions.
 */
public class NewsReaderSlidingActivity extends ActionBarActivity {

    private static final String TAG = LogUtils.makeLogTag("NewsReaderSlidingActivity");

    /**
     * The shared AggregateTracker instance, set before super.onCreate so it is not null for the
     * rest of creation or for subclasses.
     */
    protected AggregateTracker tracker;

    private DrawerLayout drawerLayout;
    private ListView sideMenu;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Parallel to the adapter's names: headers H1 [s1, s2] and H2 [s3] give positions 0 H1, 1 s1,
     * 2 s2, 3 H2, 4 s3.
     */
    private final List<TNConfig.TNMenuItem> menuItems = new ArrayList<TNConfig.TNMenuItem>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tracker = AggregateTracker.getInstance();
        super.onCreate(savedInstanceState);
        // Calls the superclass method because this class's own setContentView inflates into
        // content_frame, which exists only after this layout is set.
        super.setContentView(R.layout.activity_sliding);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        sideMenu = (ListView) findViewById(R.id.side_menu);

        // Headers and their sections in one list; headers are shown upper-cased and can't be
        // clicked.
        List<String> names = new ArrayList<String>();
        for (TNConfig.TNMenuItem header : ((NewsApplication) getApplication()).getTnConfigData().getMenu()) {
            menuItems.add(header);
            // Upper-cased using the device's default locale.
            names.add(header.getName().toUpperCase(Locale.getDefault()));
            for (TNConfig.TNMenuItem section : header.getSections()) {
                menuItems.add(section);
                names.add(section.getName());
            }
        }
        sideMenu.setAdapter(new SideMenuAdapter(this, names));
        sideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only sections reach here, because the adapter marks header rows disabled.
                onSideMenuItemClick(menuItems.get(position));
            }
        });

        // Links the drawer to the action bar's home button; the two strings are the accessibility
        // descriptions for open and closed.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // SearchFragment switches the action bar to tabs; leaving search restores it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means search has been left, since the search transaction is the one
                // that adds to the back stack.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.removeAllTabs();
                }
            }
        });
    }

    /**
     * Puts a subclass's layout into the content frame, keeping the drawer around it.
     */
    @Override
    public void setContentView(int layoutResID) {
        // attachToRoot true places the layout inside content_frame, so a subclass's findViewById
        // calls still find its views.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Makes the drawer indicator match the drawer's state once the activity has been restored.
        drawerToggle.syncState();
    }

    private void onSideMenuItemClick(TNConfig.TNMenuItem item) {
        LogUtils.LOGD(TAG, "side menu: " + item.getName());
        // Logs the choice before navigating, with the section name as the label.
        tracker.trackCustomEvent("SideMenu", "SectionSelected", item.getName());
        Intent intent = null;
        switch (item.getType()) {
            case EDITORIAL:
                intent = new Intent(this, EditorialActivity.class);
                intent.putExtra("sectionHash", item.getHashCode());
                break;
            case STATISTICS:
                intent = new Intent(this, StatisticsActivity.class);
                break;
            case FEEDBACK:
                intent = new Intent(this, FeedbackActivity.class);
                break;
        }
        // The drawer closes whatever the type; a new activity starts only when the type produced
        // an intent.
        drawerLayout.closeDrawer(sideMenu);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_search) {
            // replace plus addToBackStack lets Back bring the previous content back, and that
            // empties the stack and restores the action bar.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, SearchFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }
        // Refresh, and the search tracking, are left to the fragments.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Not static, because isEnabled reads the activity's menuItems.
     */
    private class SideMenuAdapter extends ArrayAdapter<String> {

        SideMenuAdapter(Context context, List<String> names) {
            super(context, android.R.layout.simple_list_item_1, names);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // false makes the ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only headers have sections.
            return menuItems.get(position).getSections() == null;
        }
    }
}
