/*
 * Holds the app's configuration as loaded by Gson from res/raw/config.json: the side menu,
 * calendar categories and quick searches. Gson fills the private fields by name, there are no
 * setters, and fields missing from the JSON stay null. TNMenuItem is used both for menu headers,
 * which carry a list of sections, and for the sections themselves. The getUrl methods join a
 * string resource prefix to the relative url from the config.
 */
package com.lee.news.config;

import android.content.Context;

import com.lee.news.R;

import java.util.List;

/**
 * App configuration (side menu, calendar categories, quick searches), filled by Gson from
 * res/raw/config.json.
 */
public class TNConfig {

    private List<TNMenuItem> menu;
    private List<TNCategory> calendarCategories;
    private List<TNQuickSearch> quickSearches;

    public List<TNMenuItem> getMenu() {
        return menu;
    }

    public List<TNCategory> getCalendarCategories() {
        return calendarCategories;
    }

    public List<TNQuickSearch> getQuickSearches() {
        return quickSearches;
    }

    /**
     * Returns the section of any menu header with the given hash code, or null.
     */
    public TNMenuItem getContentSourceByHash(String hash) {
        // Only sections are compared, never the headers, and the first section with a matching
        // hash is returned.
        for (TNMenuItem header : menu) {
            for (TNMenuItem section : header.getSections()) {
                if (section.getHashCode().equals(hash)) {
                    return section;
                }
            }
        }
        return null;
    }

    public enum TNContentSourceType {
        EDITORIAL,
        STATISTICS,
        FEEDBACK
    }

    public enum TNQuickSearchType {
        BUSINESS_SEARCH
    }

    /**
     * A menu header (with sections) or one of its sections.
     */
    public static class TNMenuItem {
        private String name;
        private TNContentSourceType type;
        /**
         * A config string, unrelated to Object.hashCode; getHashCode returns this string.
         */
        private String hashCode;
        private String url;
        private boolean premium;
        private String adId;
        /**
         * Filled for headers and null for sections; the side menu uses this to tell the two apart.
         */
        private List<TNMenuItem> sections;

        public String getName() {
            return name;
        }

        public TNContentSourceType getType() {
            return type;
        }

        public String getHashCode() {
            return hashCode;
        }

        public String getUrl(Context context) {
            // Plain concatenation with no separator added: a prefix "P" and a url "x" give "Px".
            return context.getString(R.string.feeder_prefix) + url;
        }

        public boolean isPremium() {
            return premium;
        }

        public String getAdId() {
            return adId;
        }

        public List<TNMenuItem> getSections() {
            return sections;
        }
    }

    /**
     * A calendar category feed.
     */
    public static class TNCategory {
        private String hashCode;
        private String url;

        public String getHashCode() {
            return hashCode;
        }

        public String getUrl(Context context) {
            // Uses the calendar prefix instead of the feeder prefix used for menu items and quick
            // searches.
            return context.getString(R.string.calendar_prefix) + url;
        }
    }

    /**
     * A predefined search feed.
     */
    public static class TNQuickSearch {
        private TNQuickSearchType type;
        private String hashCode;
        private String url;

        public TNQuickSearchType getType() {
            return type;
        }

        public String getHashCode() {
            return hashCode;
        }

        public String getUrl(Context context) {
            return context.getString(R.string.feeder_prefix) + url;
        }
    }
}
