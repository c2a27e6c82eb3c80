package com.lee.news.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the news reader content provider: content {@link Uri}s and column names.
 */
public class NewsReaderContract {

    /**
     * Content provider authority.
     */
    public static final String CONTENT_AUTHORITY = "com.gomadison.news.provider";

    /**
     * Base {@link Uri} which all {@code Contract} {@link Uri} start with.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Path components for top-level URIs.
    private static final String PATH_CONTENT = "content";
    /**
     * This is used as a top-level path and also under analytics for RECENT_SECTIONS_URI.
     */
    private static final String PATH_SECTIONS = "sections";
    /**
     * The analytics tree also carries "prune" and "sections" sub-paths.
     */
    private static final String PATH_ANALYTICS = "analytics";
    private static final String PATH_COMMENTS = "comments";

    // Path components for sub-directories.
    private static final String PATH_KEYWORDS = "keywords";
    /**
     * Appended after a content id, as in "content/abc/related".
     */
    private static final String PATH_RELATED = "related";
    /**
     * This is appended to both the content URI and the analytics URI, so the same segment name
     * means pruning in two trees.
     */
    private static final String PATH_PRUNE = "prune";

    // Path components for image directory.
    private static final String PATH_IMAGES = "images";
    /**
     * Appended after an image id, so "images/abc/full" is the full-size form of "images/abc".
     */
    private static final String PATH_FULL_SIZE = "full";

    /**
     * Only static members are used, so construction is blocked.
     */
    private NewsReaderContract() {}

    // Analytics columns.
    interface AnalyticsColumns {
        /**
         * This is the analytics event name.
         */
        String EVENT = "event";           // Event.
        String MESSAGE = "message";           // Message.
        String CATEGORY = "category";        // Category.
    }

    // Comment columns.
    interface CommentColumns {
        /**
         * This holds the UUID of the content a comment belongs to, matching the contentId segment
         * used in buildCommentsDirUri.
         */
        String CONTENT_UUID = "content_uuid";
        String TIMESTAMP = "timestamp";
        String USER_NAME = "username";
        String USER_AVATAR = "avatar";
        String BODY = "body";
    }

    // Image columns.
    interface ImageColumns {
        /**
         * "id" is the same text as DatabaseColumns.UUID. It is distinct from BaseColumns._ID,
         * which is "_id", and both are in scope on Images.
         */
        String UUID = "id";
        String URL = "url";
        String TAG = "tag";
        String BYLINE = "byline";
        String HEIGHT = "height";
        String WIDTH = "width";
        String DESCRIPTION = "description";
    }

    // Database column names.
    public interface DatabaseColumns {
        // Unique ID.
        String UUID = "id";
        // Title of media object.
        String TITLE = "title";
        // URL to the asset.
        String URL = "url";
        // Canonical identifier of the asset.
        String CANONICAL = "canonical";
        // Content type.
        String TYPE = "type";
        // Content revision.
        String REVISION = "revision";
        // Content publication date.
        String STARTTIME = "starttime";
        // Sections associated with the asset.
        String SECTIONS = "sections";
        // Keywords associated with the asset.
        String KEYWORDS = "keywords";
        // Internal keywords associated with the asset.
        String INTERNAL_KEYWORDS = "internal_keywords";
        // Most recent update to the article.
        String LAST_UPDATED = "last_updated";
        // Latitude.
        String LATITUDE = "latitude";
        // Longitude.
        String LONGITUDE = "longitude";

        // Custom string properties to extend or redefine existing column.
        // Value examples for cText1 is business id, event schedule, editorial permalink.
        String CUSTOM_TEXT_1 = "cText1";
        // Value examples for cText2 is business website, event website, byline.
        String CUSTOM_TEXT_2 = "cText2";
        // Value examples for cText3 is business street, event cost, editorial subhead.
        String CUSTOM_TEXT_3 = "cText3";
        // Value examples for cText4 is business street2, event contact name, editorial prologue.
        String CUSTOM_TEXT_4 = "cText4";
        // Value examples for cText5 is business city, event contact phone, audio url, youtube video id.
        String CUSTOM_TEXT_5 = "cText5";
        // Value examples for cText6 is business state, event contact email.
        String CUSTOM_TEXT_6 = "cText6";
        // Value examples for cText7 is business zip, event contact screen name.
        String CUSTOM_TEXT_7 = "cText7";
        // Value examples for cText8 is business phone, event contact avatar.
        String CUSTOM_TEXT_8 = "cText8";
        // Value examples for cText9 is event venue id.
        String CUSTOM_TEXT_9 = "cText9";
        // Value examples for cText10 is event venue logo.
        String CUSTOM_TEXT_10 = "cText10";
        // Value examples for cText11 is event venue name.
        String CUSTOM_TEXT_11 = "cText11";
        // Value examples for cText12 is event venue url.
        String CUSTOM_TEXT_12 = "cText12";
        // Value examples for cText13 is event venue address.
        String CUSTOM_TEXT_13 = "cText13";
        // Value examples for cText14 is event venue city.
        String CUSTOM_TEXT_14 = "cText14";
        // Value examples for cText15 is event venue state.
        String CUSTOM_TEXT_15 = "cText15";
        // Value examples for cText16 is event venue zip.
        String CUSTOM_TEXT_16 = "cText16";
        // Case insensitive custom text field.
        String CUSTOM_TEXT_1_NO_CASE = "cTextNoCase1";

        // Custom integer properties to extend or redefine existing column.
        // Value examples for cInt1 is business year started, event end time, related asset count.
        String CUSTOM_INTEGER_1 = "cInt1";
        // Value examples for cInt2 is business featured priority, supports comments.
        String CUSTOM_INTEGER_2 = "cInt2";
        // Value examples for cInt3 is comment count.
        String CUSTOM_INTEGER_3 = "cInt3";
        // Value examples for cInt4 is event duration.
        String CUSTOM_INTEGER_4 = "cInt4";
        // Value examples for cInt5 is event recurrence.
        String CUSTOM_INTEGER_5 = "cInt5";

        // Custom double properties to extend or redefine existing column.
        // Value examples for cDouble1 is event venue latitude.
        String CUSTOM_DOUBLE_1 = "cDouble1";
        // Value examples for cDouble2 is event venue longitude.
        String CUSTOM_DOUBLE_2 = "cDouble2";
    }

    /**
     * Every name is an alias of DatabaseColumns, so the column text has a single source.
     */
    public interface ContentColumns {
        String UUID = DatabaseColumns.UUID;

        String TITLE = DatabaseColumns.TITLE;

        String URL = DatabaseColumns.URL;

        String STARTTIME = DatabaseColumns.STARTTIME;

        String TYPE = DatabaseColumns.TYPE;

        /**
         * URL and similar names also appear in CustomDimensionsColumns. Content implements both
         * interfaces, so an unqualified Content.URL is an ambiguous field reference in Java.
         * Qualify it through one interface.
         */
        String LAST_UPDATED = DatabaseColumns.LAST_UPDATED;
        /**
         * Latitude.
         */
        String LATITUDE = DatabaseColumns.LATITUDE;
        /**
         * Longitude.
         */
        String LONGITUDE = DatabaseColumns.LONGITUDE;
        /**
         * Revision completes the aliases available on Content.
         */
        String REVISION = DatabaseColumns.REVISION;
    }

    // Sync columns.
    interface SyncColumns {
        /**
         * This is shared by every class that implements SyncColumns.
         */
        String CREATED_AT = "created_at";
    }

    // Custom dimension columns.
    public interface CustomDimensionsColumns {
        /**
         * These are analytics-facing names for existing columns. CONTENT_ID is "id" and HEADLINE
         * is "title", so no new storage is added.
         */
        String CANONICAL = DatabaseColumns.CANONICAL;
        String CONTENT_ID = DatabaseColumns.UUID;
        String HEADLINE = DatabaseColumns.TITLE;
        String URL = DatabaseColumns.URL;
        String ASSET_TYPE = DatabaseColumns.TYPE;
        /**
         * The publication value is read from the starttime column.
         */
        String PUBLICATION = DatabaseColumns.STARTTIME;
        String SECTIONS = DatabaseColumns.SECTIONS;
        String KEYWORDS = DatabaseColumns.KEYWORDS;
        String INTERNAL_KEYWORDS = DatabaseColumns.INTERNAL_KEYWORDS;
        /**
         * Byline of the asset.
         */
        String BYLINE = DatabaseColumns.CUSTOM_TEXT_2;
    }

    /**
     * These names only give meaning to shared physical columns. VENUE_ID and the business ZIP
     * column both resolve to cText-series columns that editorial and business rows also use, so
     * changing a DatabaseColumns value changes every alias at once.
     */
    public interface EventColumns {
        // Value examples for cText1 is schedule of event.
        String SCHEDULE = DatabaseColumns.CUSTOM_TEXT_1;
        /**
         * Website of event.
         */
        String WEBSITE = DatabaseColumns.CUSTOM_TEXT_2;
        // Value examples for cText3 is cost of event.
        String COST = DatabaseColumns.CUSTOM_TEXT_3;
        // Value examples for cText4 is contact name of event.
        String CONTACT_NAME = DatabaseColumns.CUSTOM_TEXT_4;
        // Value examples for cText5 is contact phone of event.
        String CONTACT_PHONE = DatabaseColumns.CUSTOM_TEXT_5;
        // Value examples for cText6 is contact email of event.
        String CONTACT_EMAIL = DatabaseColumns.CUSTOM_TEXT_6;
        // Value examples for cText7 is contact screen name of event.
        String CONTACT_SCREEN_NAME = DatabaseColumns.CUSTOM_TEXT_7;
        // Value examples for cText8 is contact avatar of event.
        String CONTACT_AVATAR = DatabaseColumns.CUSTOM_TEXT_8;
        // Value examples for cText9 is venue id of event.
        String VENUE_ID = DatabaseColumns.CUSTOM_TEXT_9;
        // Value examples for cText10 is logo url of event venue.
        String VENUE_LOGO = DatabaseColumns.CUSTOM_TEXT_10;
        // Value examples for cText11 is name of event venue.
        String VENUE_NAME = DatabaseColumns.CUSTOM_TEXT_11;
        // Value examples for cText12 is url of event venue.
        String VENUE_URL = DatabaseColumns.CUSTOM_TEXT_12;
        // Value examples for cText13 is address of event venue.
        String VENUE_ADDRESS = DatabaseColumns.CUSTOM_TEXT_13;
        // Value examples for cText14 is city of event venue.
        String VENUE_CITY = DatabaseColumns.CUSTOM_TEXT_14;
        // Value examples for cText15 is state of event venue.
        String VENUE_STATE = DatabaseColumns.CUSTOM_TEXT_15;
        // Value examples for cText16 is zip of event venue.
        String VENUE_ZIP = DatabaseColumns.CUSTOM_TEXT_16;
        // Case insensitive custom text field.
        String BODY = DatabaseColumns.CUSTOM_TEXT_1_NO_CASE;

        // Value examples for cInt1 is end time of event.
        String ENDTIME = DatabaseColumns.CUSTOM_INTEGER_1;
        // Value examples for cInt2 is supports commenting of event.
        String SUPPORTS_COMMENTS = DatabaseColumns.CUSTOM_INTEGER_2;
        // Value examples for cInt3 is number of comments of event.
        String COMMENT_COUNT = DatabaseColumns.CUSTOM_INTEGER_3;
        // Value examples for cInt4 is duration of event.
        String DURATION = DatabaseColumns.CUSTOM_INTEGER_4;
        // Value examples for cInt5 is recurrence of event.
        String RECUR = DatabaseColumns.CUSTOM_INTEGER_5;

        // Value examples for cDouble1 is latitude of event venue.
        String VENUE_LATITUDE = DatabaseColumns.CUSTOM_DOUBLE_1;
        // Value examples for cDouble2 is longitude of event venue.
        String VENUE_LONGITUDE = DatabaseColumns.CUSTOM_DOUBLE_2;
    }

    /**
     * PERMALINK, SUBHEAD and PROLOGUE reuse cText1, cText3 and cText4, which event rows read as
     * schedule, cost and contact name.
     */
    public interface EditorialColumns {
        // Value examples for cText1 is permalink of editorial.
        String PERMALINK = DatabaseColumns.CUSTOM_TEXT_1;
        /**
         * Byline of editorial.
         */
        String BYLINE = DatabaseColumns.CUSTOM_TEXT_2;
        // Value examples for cText3 is subhead of editorial.
        String SUBHEAD = DatabaseColumns.CUSTOM_TEXT_3;
        // Value examples for cText4 is prologue of editorial.
        String PROLOGUE = DatabaseColumns.CUSTOM_TEXT_4;

        // Value examples for cInt1 is count of related assets.
        String RELATED_ASSET_COUNT = DatabaseColumns.CUSTOM_INTEGER_1;
        // Value examples for cInt2 is supports comments of editorial.
        String SUPPORTS_COMMENTS = DatabaseColumns.CUSTOM_INTEGER_2;
        // Value examples for cInt3 is number of comments of editorial.
        String COMMENT_COUNT = DatabaseColumns.CUSTOM_INTEGER_3;
    }

    public interface ArticleColumns {
        // Case insensitive custom text field.
        String BODY = DatabaseColumns.CUSTOM_TEXT_1_NO_CASE;
    }

    public interface AudioColumns {
        // Value examples for cText5 is url of audio.
        String AUDIO_URL = DatabaseColumns.CUSTOM_TEXT_5;
    }

    public interface HtmlColumns {
        // Case insensitive custom text field.
        String BODY = DatabaseColumns.CUSTOM_TEXT_1_NO_CASE;
    }

    public interface YoutubeColumns {
        // Value examples for cText5 is YouTube video id.
        String YOUTUBE_ID = DatabaseColumns.CUSTOM_TEXT_5;
    }

    /**
     * Here cInt1 and cInt2 mean year started and featured priority, while editorial rows store the
     * related asset count and comment support in those same columns.
     */
    public interface BusinessColumns {
        // Value examples for cInt1 is business year started.
        String YEAR_STARTED = DatabaseColumns.CUSTOM_INTEGER_1;
        // Value examples for cInt2 is business featured priority.
        String FEATURED_PRIORITY = DatabaseColumns.CUSTOM_INTEGER_2;

        // Value examples for cText1 is business id.
        String BUSINESS_ID = DatabaseColumns.CUSTOM_TEXT_1;
        // Value examples for cText2 is business website.
        String WEBSITE = DatabaseColumns.CUSTOM_TEXT_2;
        // Value examples for cText3 is business street.
        String ADDRESS_1 = DatabaseColumns.CUSTOM_TEXT_3;
        // Value examples for cText4 is business street2.
        String ADDRESS_2 = DatabaseColumns.CUSTOM_TEXT_4;
        // Value examples for cText5 is business city.
        String CITY = DatabaseColumns.CUSTOM_TEXT_5;
        // Value examples for cText6 is business state.
        String STATE = DatabaseColumns.CUSTOM_TEXT_6;
        // Value examples for cText7 is business zip.
        String ZIP = DatabaseColumns.CUSTOM_TEXT_7;
        // Value examples for cText8 is business phone.
        String PHONE = DatabaseColumns.CUSTOM_TEXT_8;
        // Case insensitive custom text field.
        String DESCRIPTION = DatabaseColumns.CUSTOM_TEXT_1_NO_CASE;
    }


    /**
     * Core contract for publishable content.
     */
    public static class Content implements ContentColumns, BaseColumns,
            SyncColumns, CustomDimensionsColumns {
        /**
         * Fully qualified URI for "content" resources.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CONTENT).build();

        /**
         * URI for pruning content.
         */
        public static final Uri PRUNE_CONTENT_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_PRUNE).build();

        /**
         * This name and the next are not declared in DatabaseColumns.
         */
        public static final String NUM_PARENT_SECTIONS = "num_parent_sections";
        public static final String NUM_PARENT_CONTENT = "num_parent_content";

        /**
         * Build single content {@link Uri}.
         */
        public static Uri buildContentUri(String contentId) {
            // appendPath encodes the segment, so a "/" in contentId stays inside one segment
            // instead of adding a level. Passing "prune" builds the same URI as PRUNE_CONTENT_URI.
            return CONTENT_URI.buildUpon().appendPath(contentId).build();
        }

        /**
         * Read content id from a content {@link Uri}.
         */
        public static String getContentId(Uri uri) {
            // Index 0 is always the "content" segment, so index 1 is the id. For example,
            // "content/abc/images" gives "abc". A URI with only one path segment makes get(1)
            // throw IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }

        /**
         * Build {@link Uri} to keywords directory for given content.
         */
        public static Uri buildKeywordsDirUri(String contentId) {
            // This builds content/{id}/keywords. getContentId on this URI still returns the id.
            return CONTENT_URI.buildUpon().appendPath(contentId).appendPath(PATH_KEYWORDS).build();
        }

        /**
         * Build {@link Uri} to image directory for given content.
         */
        public static Uri buildImagesDirUri(String contentId) {
            // Images listed under content are content/{id}/images, which is separate from the
            // top-level images tree.
            return CONTENT_URI.buildUpon().appendPath(contentId).appendPath(PATH_IMAGES).build();
        }

        /**
         * Build {@link Uri} to comments directory for given content.
         */
        public static Uri buildCommentsDirUri(String contentId) {
            // This builds content/{id}/comments, while single comments live at comments/{id}.
            return CONTENT_URI.buildUpon().appendPath(contentId).appendPath(PATH_COMMENTS).build();
        }

        /**
         * Build {@link Uri} to related content directory for given content.
         */
        public static Uri buildRelatedDirUri(String contentId) {
            // This builds content/{id}/related.
            return CONTENT_URI.buildUpon().appendPath(contentId).appendPath(PATH_RELATED).build();
        }

        /**
         * These have the same values as the Images preview constants, so keep both sets equal if
         * one changes.
         */
        public static final String PREVIEW_IMAGE_100 = "preview_100";
        public static final String PREVIEW_IMAGE_300 = "preview_300";
        public static final String PREVIEW_IMAGE_FULL = "preview_full";
    }

    /**
     * {@link com.lee.news.provider.NewsReaderContract} for sections.
     */
    public static class Sections {

        /**
         * Fully qualified URI for "section" resources.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_SECTIONS).build();

        /**
         * Read section hash from a section {@link Uri}.
         */
        public static String getSectionHash(Uri uri) {
            // Index 0 is "sections" and index 1 is the hash, so "sections/h1/content" gives "h1".
            // It throws IndexOutOfBoundsException when the URI has no second segment.
            return uri.getPathSegments().get(1);
        }

        /**
         * Build {@link Uri} to content directory for given section.
         */
        public static Uri buildContentDirUri(String sectionHash) {
            return CONTENT_URI.buildUpon().appendPath(sectionHash).appendPath(PATH_CONTENT)
                    .build();
        }

        /**
         * Build {@link Uri} for given section.
         */
        public static Uri buildSectionUri(String sectionHash) {
            // This builds sections/{hash}, the same URI prefix used by buildContentDirUri.
            return CONTENT_URI.buildUpon().appendPath(sectionHash)
                    .build();
        }
    }

    /**
     * {@link com.lee.news.provider.NewsReaderContract} for sub images.
     */
    public static class Images implements ImageColumns, BaseColumns,
            SyncColumns {

        /**
         * Fully qualified URI for "image" resources.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_IMAGES).build();

        /**
         * Build {@link Uri} for requested image id.
         */
        public static Uri buildImageUri(String imageId) {
            // The id is encoded as a single segment, so getImageId returns it unchanged.
            return CONTENT_URI.buildUpon().appendPath(imageId).build();
        }

        /**
         * Build full-size image {@link Uri} for requested image id.
         */
        public static Uri buildFullImageUri(String imageId) {
            // For example, "abc" gives images/abc/full.
            return CONTENT_URI.buildUpon().appendPath(imageId).appendPath(PATH_FULL_SIZE)
                    .build();
        }

        /**
         * Read image id from an image {@link Uri}.
         */
        public static String getImageId(Uri uri) {
            // Index 0 is "images" and index 1 is the id, so both "images/abc" and
            // "images/abc/full" give "abc". It throws when there is no second segment.
            return uri.getPathSegments().get(1);
        }

        /**
         * These values match Content.PREVIEW_IMAGE_100, PREVIEW_IMAGE_300 and PREVIEW_IMAGE_FULL.
         */
        public static final String PREVIEW_IMAGE_100 = "preview_100";
        public static final String PREVIEW_IMAGE_300 = "preview_300";
        public static final String PREVIEW_IMAGE_FULL = "preview_full";
    }

    /**
     * Comments carry the comment columns, _id and created_at.
     */
    public static class Comments implements CommentColumns, BaseColumns, SyncColumns {
        /**
         * Fully qualified URI for "comment" resources.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_COMMENTS).build();

        /**
         * Build {@link Uri} for requested comment id.
         */
        public static Uri buildCommentUri(String commentId) {
            // The comment id is appended directly under comments, and no reader for it is defined
            // here.
            return CONTENT_URI.buildUpon().appendPath(commentId).build();
        }

    }

    /**
     * Analytics rows carry event, message and category, along with _id and created_at.
     */
    public static class Analytics implements AnalyticsColumns, BaseColumns, SyncColumns {
        /**
         * Fully qualified URI for "analytics" resources.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ANALYTICS).build();

        /**
         * URI for pruning analytics.
         */
        public static final Uri PRUNE_ANALYTICS_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_PRUNE).build();

        /**
         * URI for recent sections.
         */
        public static final Uri RECENT_SECTIONS_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_SECTIONS).build();
    }
}
