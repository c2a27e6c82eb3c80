/*
 * Serves the news reader's SQLite tables through Android's content provider interface. A static
 * UriMatcher turns each incoming uri into an integer code, and query, insert, delete and update
 * switch on that code to pick a table, a filter taken from the uri's path segments and, for reads,
 * a sort order and computed preview columns. Filters are built with SelectionBuilder, and update
 * and the fallback delete branch share buildSimpleSelection to map a uri to its table and filter.
 * The Qualified and Subquery constants hold SQL fragments for joins, preview lookups and pruning.
 * applyBatch runs a list of operations, each of which calls back into these methods, inside one
 * database transaction.
 */
package com.lee.news.provider;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.LOGV;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateUtils;

import com.lee.news.provider.NewsReaderContract.Analytics;
import com.lee.news.provider.NewsReaderContract.Comments;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Images;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.util.LogUtils;
import com.lee.util.SelectionBuilder;
import com.lee.util.StopWatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class NewsReaderProvider extends ContentProvider {
    private static final String TAG = LogUtils.makeLogTag("NewsReaderProvider");

    /**
     * Created in onCreate and shared by every read and write method; each call asks it for a
     * readable or writable database.
     */
    private NewsReaderDatabase mOpenHelper;

    /**
     * Built once when the class loads; every public method matches against it, so a code is only
     * usable after it has been registered in buildUriMatcher.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Match codes are grouped by hundreds per table family (content 100s, sections 200s, comments
     * 300s, images 400s, analytics 500s); they only need to be distinct.
     */
    private static final int IMAGES = 400;
    private static final int IMAGES_ID_FULL = 401;

    private static final int COMMENTS = 300;

    // content table

    private static final int CONTENT = 100;
    private static final int CONTENT_ID = 101;
    private static final int CONTENT_ID_COMMENTS = 102;
    private static final int CONTENT_ID_IMAGES = 103;
    private static final int CONTENT_ID_KEYWORDS = 107;
    private static final int CONTENT_PRUNE = 108;

    private static final int SECTION_ID_CONTENT = 201;

    // analytics

    private static final int ANALYTICS = 500;
    private static final int ANALYTICS_RECENT_SECTIONS = 501;
    private static final int ANALYTICS_PRUNE = 502;

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri} variations supported by
     * this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is returned for any uri not registered below, which every switch sends to its
        // default branch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = NewsReaderContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "content", CONTENT);
        matcher.addURI(authority, "content/prune", CONTENT_PRUNE);
        matcher.addURI(authority, "content/*/keywords", CONTENT_ID_KEYWORDS);
        matcher.addURI(authority, "content/*/comments", CONTENT_ID_COMMENTS);
        matcher.addURI(authority, "content/*/images", CONTENT_ID_IMAGES);
        // Each * stands for exactly one path segment, so content/abc gives CONTENT_ID while
        // content/abc/comments gives CONTENT_ID_COMMENTS.
        matcher.addURI(authority, "content/*", CONTENT_ID);

        matcher.addURI(authority, "images", IMAGES);
        matcher.addURI(authority, "images/*/full", IMAGES_ID_FULL);

        matcher.addURI(authority, "comments", COMMENTS);
        matcher.addURI(authority, "sections/*/content", SECTION_ID_CONTENT);

        matcher.addURI(authority, "analytics", ANALYTICS);
        matcher.addURI(authority, "analytics/prune", ANALYTICS_PRUNE);
        matcher.addURI(authority, "analytics/sections", ANALYTICS_RECENT_SECTIONS);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        mOpenHelper = new NewsReaderDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The timer started here is closed by a finishLine call naming the branch that ran; the
        // default branch throws before any finishLine.
        StopWatch clock = StopWatch.startEvent(TAG, "query: " + uri);
        LOGV(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final ContentResolver contentResolver = getContext().getContentResolver();
        final int match = sUriMatcher.match(uri);
        Cursor ret;
        switch (match) {
            case CONTENT_ID: {
                String id = Content.getContentId(uri);

                // The three preview names are mapped to correlated subqueries, so a projection
                // asking for preview_100 gets the url of this item's best image tagged '100', or
                // null when none exists.
                SelectionBuilder builder = new SelectionBuilder()
                        .table("content")
                        .map("preview_full", Subquery.CONTENT_ID_PREVIEW_IMAGE_FULL)
                        .map("preview_100", Subquery.CONTENT_ID_PREVIEW_IMAGE_100)
                        .map("preview_300", Subquery.CONTENT_ID_PREVIEW_IMAGE_300)
                        .where("id=?", id);

                // Sort order is null because the id filter selects a single content row.
                ret = builder.query(db, projection, null);

                // The cursor watches the request uri, so only change notifications for that same
                // uri reach it.
                ret.setNotificationUri(contentResolver, uri);
                clock.finishLine("CONTENT_ID");
                break;
            }
            case CONTENT_ID_COMMENTS: {
                String id = Content.getContentId(uri);

                // Comments are linked to their item through content_uuid, which holds the id taken
                // from the uri; newest timestamps come first.
                SelectionBuilder builder = new SelectionBuilder()
                        .table("comments")
                        .where("content_uuid=?", id);

                ret = builder.query(db, projection,
                        "timestamp DESC");

                ret.setNotificationUri(contentResolver, uri);
                clock.finishLine("CONTENT_ID_COMMENTS");
                break;
            }
            case CONTENT_ID_IMAGES: {
                String id = Content.getContentId(uri);

                // _id and created_at are pinned to content_images so these names refer to the link
                // rows and not to columns of the images table the subqueries read.
                SelectionBuilder builder = new SelectionBuilder()
                        .table("content_images")
                        .mapToTable("_id", "content_images")
                        .mapToTable("created_at", "content_images")
                        .map("preview_full", Subquery.CONTENT_IMAGE_PREVIEW_IMAGE_FULL)
                        .map("preview_100", Subquery.CONTENT_IMAGE_PREVIEW_IMAGE_100)
                        .map("preview_300", Subquery.CONTENT_IMAGE_PREVIEW_IMAGE_300)
                        .where("content_uuid=?", id);

                // Lower image_priority values come first, so an image with priority 0 is listed
                // before one with priority 1.
                ret = builder.query(db, projection,
                        "image_priority ASC");

                ret.setNotificationUri(contentResolver, uri);
                clock.finishLine("CONTENT_ID_IMAGES");
                break;
            }
            case SECTION_ID_CONTENT: {
                String id = Sections.getSectionHash(uri);

                // Each content_sections link row is joined to its content row; with a LEFT OUTER
                // JOIN a link whose content row is gone still appears, with null content columns.
                SelectionBuilder builder = new SelectionBuilder()
                        .table("content_sections LEFT OUTER JOIN content ON content.id=content_sections.content_uuid")
                        .mapToTable("_id", "content_sections")
                        .mapToTable("created_at",
                                "content_sections")
                        .map("preview_full",
                                Subquery.CONTENT_ID_PREVIEW_IMAGE_FULL)
                        .map("preview_100",
                                Subquery.CONTENT_ID_PREVIEW_IMAGE_100)
                        .map("preview_300",
                                Subquery.CONTENT_ID_PREVIEW_IMAGE_300)
                        .where("section_hash=?", id);

                // Higher section_priority values are listed first within the section given by the
                // hash in the uri.
                ret = builder.query(db, projection,
                        "section_priority DESC");

                ret.setNotificationUri(contentResolver, uri);
                clock.finishLine("SECTION_ID_CONTENT");
                break;
            }
            case IMAGES_ID_FULL: {
                String id = Images.getImageId(uri);

                // Both where clauses apply together, so only the row with this id whose tag is
                // 'full' matches.
                SelectionBuilder builder = new SelectionBuilder()
                        .table("images")
                        .where("id=?", id)
                        .where("tag=?", "full");

                // The trailing "1" is passed after the group, having and order arguments, so at
                // most one row comes back even if several rows share the id and tag.
                ret = builder.query(db, projection, null, null, null,
                        "1");

                ret.setNotificationUri(contentResolver, uri);
                clock.finishLine("IMAGES_ID_FULL");
                break;
            }
            case ANALYTICS: {
                SelectionBuilder builder = new SelectionBuilder()
                        .table("analytics");

                // Returns every analytics row, newest first; no filter is taken from the uri or
                // the caller.
                ret = builder.query(db, projection, "created_at DESC");
                ret.setNotificationUri(contentResolver, uri);
                clock.finishLine("ANALYTICS");
                break;
            }
            case ANALYTICS_RECENT_SECTIONS: {
                SelectionBuilder builder = new SelectionBuilder()
                        .table("analytics")
                        .where("event=?", "HashSelected");

                // One row per selected section, grouped by message
                ret = builder.query(db, projection, "message", null, null,
                        null);
                ret.setNotificationUri(contentResolver, uri);
                clock.finishLine("ANALYTICS_RECENT_SECTIONS");
                break;
            }
            default: {
                // Also reached by uris that match but have no read branch, such as the bare
                // content or comments uris.
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }

        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values must not be null, since it is dereferenced for this log line before any table is
        // chosen.
        LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri ret;
        switch (match) {
            case CONTENT: {
                // insertOrThrow raises an SQLException on a failed insert, such as a constraint
                // violation, instead of returning -1, so no uri is built for a failed row.
                db.insertOrThrow("content", null,
                        values);
                notifyChange(uri);
                // The returned uri uses the item's own id value from values, not the SQLite row
                // id.
                ret = Content.buildContentUri(values
                        .getAsString("id"));
                break;
            }
            case CONTENT_ID_KEYWORDS: {
                db.insertOrThrow("content_keywords",
                        null,
                        values);
                notifyChange(uri);
                // The returned uri is built from the keyword value, appended under a keywords
                // segment of the base uri.
                ret = NewsReaderContract.BASE_CONTENT_URI.buildUpon()
                        .appendPath("keywords")
                        .appendPath(values.getAsString("keyword"))
                        .build();
                break;
            }
            case CONTENT_ID_IMAGES: {
                db.insertOrThrow("content_images", null,
                        values);
                notifyChange(uri);
                // The returned uri points at the linked image by its image_uuid rather than at the
                // link row.
                ret = Images.buildImageUri(values
                        .getAsString("image_uuid"));
                break;
            }
            case SECTION_ID_CONTENT: {
                db.insertOrThrow(
                        "content_sections", null,
                        values);
                notifyChange(uri);
                ret = Sections.buildSectionUri(values
                        .getAsString("section_hash"));
                break;
            }
            case COMMENTS: {
                // The row id is kept because, unlike the content branch, the returned uri is built
                // from it.
                long commentId = db.insertOrThrow("comments",
                        null,
                        values);
                // Notifies the comments directory of the parent item named by content_uuid instead
                // of the insert uri, matching the uri that CONTENT_ID_COMMENTS queries watch.
                notifyChange(Content.buildCommentsDirUri(
                        values.getAsString("content_uuid")));
                ret = Comments.buildCommentUri(String.valueOf(commentId));
                break;
            }
            case IMAGES: {
                long imageId = db.insertOrThrow("images",
                        null,
                        values);
                notifyChange(uri);
                ret = Images.buildImageUri(String.valueOf(imageId));
                break;
            }
            case ANALYTICS: {
                db.insertOrThrow("analytics", null,
                        values);
                notifyChange(uri);
                // Analytics rows have no per-row uri, so the table uri is returned.
                ret = Analytics.CONTENT_URI;
                break;
            }
            default: {
                // Reached for uris with no insert branch, such as CONTENT_ID or IMAGES_ID_FULL.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }

        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LOGV(TAG, "delete(uri=" + uri + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Starts at zero so a branch that deletes nothing reports 0.
        int ret = 0;
        switch (match) {
            case CONTENT_PRUNE: {

                // Cutoff is in seconds: DAY_IN_MILLIS is 86,400,000, times 4 is 345,600,000 ms,
                // divided by 1000 gives 345,600 seconds, so rows created more than four days
                // before now are pruned.
                long prunePeriod = (DateUtils.DAY_IN_MILLIS * 4) / 1000;
                // Current time in whole seconds minus the period gives the cutoff; created_at
                // values are compared against it in seconds.
                int curTime = (int) (new Date().getTime() / 1000) - (int) prunePeriod;
                String pruneBefore = String.valueOf(curTime);

                // Section links go first; the content step below counts remaining links, so
                // running it first would keep items whose old links were about to be removed.
                ret = new SelectionBuilder().table("content_sections")
                        .where(Qualified.CONTENT_SECTIONS_CREATED_AT + " < ?",
                                pruneBefore).delete(db);

                // Remove old content that no longer belongs to any section
                ret += new SelectionBuilder().table("content")
                        .where(Subquery.CONTENT_PARENT_SECTIONS_COUNT + "=0 AND "
                                + Qualified.CONTENT_CREATED_AT + " < ?", pruneBefore)
                        .delete(db);
                // ret holds the sum of both deletes, links plus content rows; the caller's
                // selection and arguments play no part in pruning.
                LOGD(TAG, "deleted: " + ret);
                break;
            }
            case ANALYTICS_PRUNE: {

                // Same seconds arithmetic as content pruning but over 14 days: 86,400,000 × 14 /
                // 1000 = 1,209,600 seconds.
                long prunePeriod = (DateUtils.DAY_IN_MILLIS * 14) / 1000;
                int curTime = (int) (new Date().getTime() / 1000) - (int) prunePeriod;
                String pruneBefore = String.valueOf(curTime);

                ret = new SelectionBuilder().table("analytics")
                        .where(Qualified.ANALYTICS_CREATED_AT + " < ?", pruneBefore).delete(db);

                LOGD(TAG, "deleted: " + ret);
                break;
            }
            default: {
                // Throws UnsupportedOperationException for any uri buildSimpleSelection does not
                // handle, such as CONTENT_ID.
                SelectionBuilder builder = buildSimpleSelection(uri);
                // The caller's selection is added to the uri's own filter, so both must hold for a
                // row to be deleted.
                ret = builder.where(selection, selectionArgs).delete(db);
                LOGD(TAG, "deleted: " + ret);
                notifyChange(uri);
                break;
            }
        }

        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // values must not be null for the same logging reason as in insert.
        LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Update accepts exactly the uris buildSimpleSelection handles; for a section uri it
        // changes content_sections link rows, not the joined content.
        SelectionBuilder builder = buildSimpleSelection(uri);
        // Returns the number of rows changed, which is 0 when the combined filter matches nothing.
        int ret = builder.where(selection, selectionArgs).update(db, values);
        notifyChange(uri);
        return ret;
    }

    private void notifyChange(Uri uri) {
        // Change notifications are not sent.
    }

    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            // Each result is stored by index and the array is handed to every operation, so a
            // later operation can use an earlier operation's result as a back reference.
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation calls back into insert, update or delete on this provider, which
                // get their database from the same helper, so their writes fall inside this
                // transaction.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation succeeds; if one throws, this is skipped and
            // endTransaction rolls all of them back before the exception propagates. An empty list
            // commits nothing and returns an empty array.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on both success and failure so the transaction is always closed.
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} for the table matching the given
     * {@link Uri}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Unlike query, no joins or preview mappings are used here, since these builders serve
        // only writes to a single table.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CONTENT: {
                return builder.table("content");
            }
            // Uris that carry an id are scoped to that id's rows, so a keywords uri for one item
            // cannot touch another item's keywords.
            case CONTENT_ID_KEYWORDS: {
                final String contentId = Content.getContentId(uri);
                return builder.table("content_keywords")
                        .where("content_uuid=?", contentId);
            }
            case CONTENT_ID_IMAGES: {
                final String contentId = Content.getContentId(uri);
                return builder.table("content_images")
                        .where("content_uuid=?", contentId);
            }
            case SECTION_ID_CONTENT: {
                final String sectionHash = Sections.getSectionHash(uri);
                // Targets the link table alone; section content queries join content, but writes
                // through this uri change only link rows.
                return builder.table("content_sections")
                        .where("section_hash=?", sectionHash);
            }
            case COMMENTS: {
                // Bare table uris carry no filter, so with no caller selection every row in the
                // table is affected.
                return builder.table("comments");
            }
            case IMAGES: {
                return builder.table("images");
            }
            case ANALYTICS: {
                return builder.table("analytics");
            }
            default: {
                // The match code is included in the message, which is -1 for unregistered uris.
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * {@link NewsReaderContract} fields that are fully qualified with a
     * specific parent table. Used when needed to work around
     * SQL ambiguity.
     */
    private interface Qualified {
        String CONTENT_SECTIONS_CONTENT_UUID = "content_sections.content_uuid";
        String CONTENT_SECTIONS_SECTION_HASH = "content_sections.section_hash";
        String CONTENT_SECTIONS_CREATED_AT = "content_sections.created_at";

        String CONTENT_IMAGES_CONTENT_UUID = "content_images.content_uuid";
        String CONTENT_IMAGES_IMAGE_UUID = "content_images.image_uuid";
        String CONTENT_IMAGES_PRIORITY = "content_images.image_priority";
        String IMAGES_UUID = "images.id";
        String IMAGES_DISPLAY_URL = "images.url";
        String IMAGES_WIDTH = "images.width";
        String IMAGES_TAG = "images.tag";

        String CONTENT_UUID = "content.id";
        String CONTENT_CREATED_AT = "content.created_at";
        String ANALYTICS_CREATED_AT = "analytics.created_at";
    }

    /**
     * Parenthesised scalar subqueries that can be used as column expressions; the BASE pieces
     * rebuild the same SQL when joined with a tag, for example BASE_IMAGE_PREVIEW_IMAGE_START +
     * IMAGE_300 + BASE_IMAGE_PREVIEW_IMAGE_END gives exactly CONTENT_IMAGE_PREVIEW_IMAGE_300.
     */
    private interface Subquery {
        /**
         * Correlated with the outer content_images row: for one linked image id it picks the url
         * of the narrowest image row with the tag, or null if none.
         */
        String CONTENT_IMAGE_PREVIEW_IMAGE_FULL = "(SELECT images.url FROM images WHERE content_images.image_uuid=images.id AND images.tag='full' ORDER BY images.width ASC LIMIT 1)";
        String CONTENT_IMAGE_PREVIEW_IMAGE_100 = "(SELECT images.url FROM images WHERE content_images.image_uuid=images.id AND images.tag='100' ORDER BY images.width ASC LIMIT 1)";
        String CONTENT_IMAGE_PREVIEW_IMAGE_300 = "(SELECT images.url FROM images WHERE content_images.image_uuid=images.id AND images.tag='300' ORDER BY images.width ASC LIMIT 1)";
        /**
         * Correlated with the outer content row: among all images linked to the item with the tag,
         * the lowest image_priority wins and width breaks ties, so of two '300' images with
         * priorities 1 and 0 the priority 0 url is returned.
         */
        String CONTENT_ID_PREVIEW_IMAGE_FULL = "(SELECT images.url FROM content_images LEFT OUTER JOIN images ON images.id=content_images.image_uuid WHERE content_images.content_uuid=content.id AND content_images.image_uuid=images.id AND images.tag='full' ORDER BY content_images.image_priority ASC, images.width ASC LIMIT 1)";
        String CONTENT_ID_PREVIEW_IMAGE_100 = "(SELECT images.url FROM content_images LEFT OUTER JOIN images ON images.id=content_images.image_uuid WHERE content_images.content_uuid=content.id AND content_images.image_uuid=images.id AND images.tag='100' ORDER BY content_images.image_priority ASC, images.width ASC LIMIT 1)";
        String CONTENT_ID_PREVIEW_IMAGE_300 = "(SELECT images.url FROM content_images LEFT OUTER JOIN images ON images.id=content_images.image_uuid WHERE content_images.content_uuid=content.id AND content_images.image_uuid=images.id AND images.tag='300' ORDER BY content_images.image_priority ASC, images.width ASC LIMIT 1)";
        /**
         * Counts the section links still pointing at the outer content row; a result of 0 marks
         * content that belongs to no section, which pruning may then delete.
         */
        String CONTENT_PARENT_SECTIONS_COUNT = "(SELECT COUNT(content_sections.section_hash) FROM content_sections WHERE content_sections.content_uuid=content.id)";
        String BASE_IMAGE_PREVIEW_IMAGE_START = "(SELECT images.url FROM images WHERE content_images.image_uuid=images.id AND images.tag=";
        String IMAGE_FULL = "'full'";
        String IMAGE_300 = "'300'";
        String IMAGE_100 = "'100'";
        String BASE_IMAGE_PREVIEW_IMAGE_END = " ORDER BY images.width ASC LIMIT 1)";

        /**
         * Joined with IMAGE_FULL, IMAGE_100 or IMAGE_300 and BASE_CONTENT_PREVIEW_IMAGE_END, this
         * yields the matching CONTENT_ID_PREVIEW_IMAGE string.
         */
        String BASE_CONTENT_PREVIEW_IMAGE_START = "(SELECT images.url FROM content_images LEFT OUTER JOIN images ON images.id=content_images.image_uuid WHERE content_images.content_uuid=content.id AND content_images.image_uuid=images.id AND images.tag=";
        String BASE_CONTENT_PREVIEW_IMAGE_END = " ORDER BY content_images.image_priority ASC, images.width ASC LIMIT 1)";
    }
}
