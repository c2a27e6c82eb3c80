/*
 * Entry activity that shows the list of one editorial section inside the sliding base layout. The
 * section comes from the "sectionHash" extra when present, otherwise from the first editorial
 * section in the config menu. Its hash, ad id, name and the optional "deepPushTitle" extra go to a
 * new SectionListFragment in the content frame.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.fragment.SectionListFragment;
import com.lee.util.LogUtils;

/**
 * The launcher: shows one editorial section's list, the home section unless a "sectionHash" extra
 * names another.
 */
public class EditorialActivity extends NewsReaderSlidingActivity {

    private static final String TAG = LogUtils.makeLogTag("EditorialActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TNConfig config = ((NewsApplication) getApplication()).getTnConfigData();
        String hash = getIntent().getStringExtra("sectionHash");
        // A hash that no section carries makes the lookup return null.
        TNConfig.TNMenuItem section = hash == null ? getHomeSection(config) : config.getContentSourceByHash(hash);
        LogUtils.LOGD(TAG, "section: " + section.getHashCode());
        setTitle(section.getName());

        // After recreation the fragment manager restores the fragment it already had, so adding
        // one again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, SectionListFragment.newInstance(section.getHashCode(),
                            section.getAdId(), section.getName(), getIntent().getStringExtra("deepPushTitle")))
                    .commit();
        }
    }

    /**
     * The first editorial section of the menu.
     */
    private static TNConfig.TNMenuItem getHomeSection(TNConfig config) {
        // Searched in menu order: headers [A: stats, ed1] and [B: ed2] give ed1.
        for (TNConfig.TNMenuItem header : config.getMenu()) {
            for (TNConfig.TNMenuItem section : header.getSections()) {
                if (section.getType() == TNConfig.TNContentSourceType.EDITORIAL) {
                    return section;
                }
            }
        }
        // Reached when no header has an editorial section.
        return null;
    }
}
