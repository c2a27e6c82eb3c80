/*
 * Exercises the content provider through the application's ContentResolver under Robolectric. One
 * test writes rows through each URI kind, reads them back with the joined preview columns, and
 * then updates and deletes them. Another checks that the prune URIs drop old section links,
 * orphaned old stories and old analytics rows. A third checks that unmatched URIs, and known URIs
 * used with an unsupported operation, throw UnsupportedOperationException. Rows are built with row
 * and addStory, and their timestamps are offsets from now, which setUp captures in seconds.
 */
package com.lee.news.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lee.news.provider.NewsReaderContract.Analytics;
import com.lee.news.provider.NewsReaderContract.Comments;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Images;
import com.lee.news.provider.NewsReaderContract.Sections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** NewsReaderProvider on the NewsReaderDatabase schema, through the app's content resolver. */
@RunWith(RobolectricTestRunner.class)
public class NewsReaderProviderTest {

    /**
     * One day in seconds, the unit of now. The prune test places rows 3, 5, 13 and 15 days back,
     * so its assertions hold only if the link cutoff lies between 3 and 5 days and the analytics
     * cutoff between 13 and 15 days.
     */
    private static final long DAY = 86400;
    private ContentResolver resolver;
    private long now;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Divided by 1000 so now is in seconds, the same unit as DAY and as the created_at values
        // the prune assertions compare.
        now = System.currentTimeMillis() / 1000;
    }

    /**
     * Takes alternating key and value arguments, and String.valueOf turns every value into text,
     * so row("width", 1) stores "1". An odd argument count throws ArrayIndexOutOfBoundsException
     * on pairs[i + 1], and a non-String key throws ClassCastException.
     */
    private static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Inserts the content row and its link into the section with the same createdAt, so the prune
     * test ages a story and its link together; the link always gets priority 1.
     */
    private void addStory(String id, String section, long createdAt) {
        resolver.insert(Content.CONTENT_URI, row("id", id, "title", "Story " + id, "type", "article",
                "starttime", now, "created_at", createdAt));
        resolver.insert(Sections.buildContentDirUri(section), row("section_hash", section,
                "content_uuid", id, "section_priority", 1, "created_at", createdAt));
    }

    /**
     * getColumnIndexOrThrow makes a column missing from the projection fail loudly instead of
     * returning -1.
     */
    private String column(Cursor c, String name) {
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void everyUriStoresAndReturnsItsRows() throws Exception {
        // One batch for story a1: the content row, a link into home, three image versions, the
        // image link and a keyword.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(Content.CONTENT_URI)
                .withValue("id", "a1").withValue("title", "Bike lanes").withValue("created_at", now).build());
        batch.add(ContentProviderOperation.newInsert(Sections.buildContentDirUri("home"))
                .withValue("section_hash", "home").withValue("content_uuid", "a1")
                .withValue("section_priority", 2).withValue("created_at", now).build());
        // All three rows share image id i1 and differ only by tag; the later assertions expect
        // each preview_ column to pick the url of its own tag, and deleting by id to remove
        // exactly these 3.
        for (String tag : new String[] {"100", "300", "full"}) {
            batch.add(ContentProviderOperation.newInsert(Images.CONTENT_URI).withValue("id", "i1")
                    .withValue("tag", tag).withValue("url", "u" + tag).withValue("width", 1).build());
        }
        batch.add(ContentProviderOperation.newInsert(Content.buildImagesDirUri("a1"))
                .withValue("content_uuid", "a1").withValue("image_uuid", "i1").withValue("image_priority", 0).build());
        batch.add(ContentProviderOperation.newInsert(Content.buildKeywordsDirUri("a1"))
                .withValue("content_uuid", "a1").withValue("keyword", "bikes").build());
        resolver.applyBatch(NewsReaderContract.CONTENT_AUTHORITY, batch);
        // A re-synced row replaces its copy instead of failing the batch.
        resolver.applyBatch(NewsReaderContract.CONTENT_AUTHORITY, batch);
        resolver.insert(Comments.CONTENT_URI, row("content_uuid", "a1", "body", "Great", "timestamp", 5));

        // A single row here also shows that the second applyBatch replaced a1's link instead of
        // duplicating it.
        Cursor c = resolver.query(Sections.buildContentDirUri("home"),
                new String[] {"_id", "id", "title", "preview_100", "preview_300", "preview_full"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Bike lanes", column(c, "title"));
        assertEquals("u100", column(c, "preview_100"));
        assertEquals("u300", column(c, "preview_300"));
        assertEquals("ufull", column(c, "preview_full"));

        // The single-item URI carries the same preview_ columns as the section list.
        c = resolver.query(Content.buildContentUri("a1"), new String[] {"title", "preview_300", "preview_full"}, null, null, null);
        c.moveToFirst();
        assertEquals("u300", column(c, "preview_300"));
        assertEquals("ufull", column(c, "preview_full"));
        c = resolver.query(Content.buildImagesDirUri("a1"), new String[] {"_id", "image_uuid", "preview_100", "preview_full"}, null, null, null);
        c.moveToFirst();
        assertEquals("u100", column(c, "preview_100"));
        assertEquals("ufull", column(c, "preview_full"));
        c = resolver.query(Images.buildFullImageUri("i1"), new String[] {"url"}, null, null, null);
        c.moveToFirst();
        assertEquals("ufull", column(c, "url"));
        // A null projection; only the row count is checked, since a1 has one comment.
        c = resolver.query(Content.buildCommentsDirUri("a1"), null, null, null, null);
        assertEquals(1, c.getCount());

        // update and delete return the number of rows affected, so each 1 proves exactly the a1
        // rows were hit.
        assertEquals(1, resolver.update(Content.CONTENT_URI, row("title", "Wider lanes"), "id=?", new String[] {"a1"}));
        assertEquals(1, resolver.delete(Content.buildKeywordsDirUri("a1"), null, null));
        assertEquals(1, resolver.delete(Content.buildImagesDirUri("a1"), null, null));
        assertEquals(1, resolver.delete(Sections.buildContentDirUri("home"), null, null));
        // 3 because the three tag rows of i1 all match id=?.
        assertEquals(3, resolver.delete(Images.CONTENT_URI, "id=?", new String[] {"i1"}));
        assertEquals(1, resolver.delete(Comments.CONTENT_URI, "content_uuid=?", new String[] {"a1"}));

        // The HashSelected event is inserted twice to show that recent sections collapse
        // duplicates, and the PageView to show that other events are left out.
        resolver.insert(Analytics.CONTENT_URI, row("event", "HashSelected", "message", "local", "created_at", now));
        resolver.insert(Analytics.CONTENT_URI, row("event", "HashSelected", "message", "local", "created_at", now));
        resolver.insert(Analytics.CONTENT_URI, row("event", "PageView", "message", "/search", "created_at", now));
        c = resolver.query(Analytics.RECENT_SECTIONS_URI, new String[] {"_id", "message"}, null, null, null);
        assertEquals("one row per recently seen section", 1, c.getCount());
        c.moveToFirst();
        assertEquals("local", column(c, "message"));
        assertEquals(1, resolver.delete(Analytics.CONTENT_URI, "event=?", new String[] {"PageView"}));
    }

    @Test
    public void pruneRemovesOldLinksAndOnlyOrphanedOldContent() {
        // The story fresh is 3 days old; old and oldStillLinked are 5 days old, so both lose their
        // home links when pruned.
        addStory("fresh", "home", now - 3 * DAY);
        addStory("old", "home", now - 5 * DAY);
        addStory("oldStillLinked", "home", now - 5 * DAY);
        // A current link in local keeps oldStillLinked from being orphaned, so pruning must keep
        // the story even though it is old.
        resolver.insert(Sections.buildContentDirUri("local"), row("section_hash", "local",
                "content_uuid", "oldStillLinked", "created_at", now));
        resolver.insert(Analytics.CONTENT_URI, row("event", "e", "created_at", now - 13 * DAY));
        resolver.insert(Analytics.CONTENT_URI, row("event", "e", "created_at", now - 15 * DAY));

        // two old links and the one old story that lost all its links
        assertEquals(3, resolver.delete(Content.PRUNE_CONTENT_URI, null, null));
        // The story old had its only link pruned, so its content row is gone.
        Cursor c = resolver.query(Content.buildContentUri("old"), null, null, null, null);
        assertEquals(0, c.getCount());
        c = resolver.query(Content.buildContentUri("oldStillLinked"), null, null, null, null);
        assertEquals(1, c.getCount());
        // Only fresh's link remains in home after the two old links are pruned.
        c = resolver.query(Sections.buildContentDirUri("home"), new String[] {"_id", "id"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("fresh", column(c, "id"));

        // Only the 15-day-old analytics row is past the cutoff.
        assertEquals(1, resolver.delete(Analytics.PRUNE_ANALYTICS_URI, null, null));
    }

    @Test
    public void unknownUrisAreRefused() {
        // A path under the authority that the provider does not match.
        Uri unknown = NewsReaderContract.BASE_CONTENT_URI.buildUpon().appendPath("weather").build();
        // The first three calls use the unknown URI; the last two use known URIs with an operation
        // they do not support, an update of the prune URI and a query of the bare content URI.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(unknown, row("id", "x")),
                () -> resolver.delete(unknown, null, null),
                () -> resolver.update(Content.PRUNE_CONTENT_URI, row("id", "x"), null, null),
                () -> resolver.query(Content.CONTENT_URI, null, null, null, null))) {
            try {
                call.run();
                // fail throws AssertionError, which the catch below does not catch, so a call that
                // is accepted fails the test.
                fail("accepted an unknown uri");
            } catch (UnsupportedOperationException expected) {
                // refused
            }
        }
    }
}
