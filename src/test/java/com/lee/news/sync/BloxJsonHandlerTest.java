/*
 * Checks how one feed JSON item becomes the values of an insert operation, and the image and
 * keyword operations a handler builds for an item. Items are JSON text made by appending keys to
 * ARTICLE and closing the brace, and org.json accepts the single quotes. map returns null when the
 * mapper rejects the item and otherwise returns the operation's resolved values, so each test
 * asserts on column names directly.
 */
package com.lee.news.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;

import com.lee.news.provider.NewsReaderContract;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules that turn a feed item into provider operations. */
@RunWith(RobolectricTestRunner.class)
public class BloxJsonHandlerTest {

    /**
     * Left without a closing brace so each test can append ",key:value" pairs and then "}". The
     * rejection cases below show that type, title and url are required.
     */
    private static final String ARTICLE = "{'id':'a1','type':'article','starttime':1700000000,"
            + "'title':'Bike lanes','url':'http://n/a1'";

    /**
     * mapBloxValuesToOperation fills the insert builder or returns null for an item it rejects,
     * and map passes that null through.
     */
    private static ContentValues map(String json) throws Exception {
        ContentProviderOperation.Builder op = BloxJsonHandler.mapBloxValuesToOperation(
                new JSONObject(json), ContentProviderOperation.newInsert(NewsReaderContract.Content.CONTENT_URI));
        return op == null ? null : values(op.build());
    }

    /**
     * Resolving back references with no earlier results returns the operation's own values; this
     * works because none of these operations uses back references.
     */
    private static ContentValues values(ContentProviderOperation op) {
        return op.resolveValueBackReferences(new ContentProviderResult[0], 0);
    }

    @Test
    public void rejectsOtherTypesAndMissingOrEmptyRequiredKeys() throws Exception {
        // In order: a poll type, url replaced by another key, an empty title, and an item with
        // only a type; each yields null.
        assertNull(map(ARTICLE.replace("article", "poll") + "}"));
        assertNull(map(ARTICLE.replace("'url':'http://n/a1'", "'byline':'x'") + "}"));
        assertNull(map(ARTICLE.replace("Bike lanes", "") + "}"));
        assertNull(map("{'type':'article'}"));
    }

    @Test
    public void mapsTextIntegerAndBooleanColumns() throws Exception {
        // The empty prologue and commentCount test that empty values are skipped; the assertions
        // below show they would map to cText4 and cInt3.
        ContentValues v = map(ARTICLE + ",'body':'<p>Hi</p>','prologue':'','commentCount':'',"
                + "'revision':3,'supportsComments':true,'recur':false}");
        assertEquals("a1", v.getAsString("id"));
        assertEquals("<p>Hi</p>", v.getAsString("cTextNoCase1"));
        assertFalse("empty text is not written", v.containsKey("cText4"));
        assertFalse("empty integer is not written", v.containsKey("cInt3"));
        // Booleans are stored as integers: supportsComments true becomes 1 in cInt2 and recur
        // false becomes 0 in cInt5. created_at is added even though the item has no such key.
        assertEquals(Integer.valueOf(3), v.getAsInteger("revision"));
        assertEquals(Integer.valueOf(1), v.getAsInteger("cInt2"));
        assertEquals(Integer.valueOf(0), v.getAsInteger("cInt5"));
        assertTrue(v.containsKey("created_at"));
    }

    @Test
    public void sharedColumnTakesTheLaterKeyAndRelatedCountsOverrideEndTime() throws Exception {
        // resource_url and video_id both map to cText5, and the later key wins, giving "v".
        // relatedAssetCounts sums article 2 and gallery 1 to 3, which replaces endtime 5 in cInt1;
        // the poll count of 9 is not added.
        ContentValues v = map(ARTICLE + ",'resource_url':'r','video_id':'v','endtime':5,"
                + "'relatedAssetCounts':{'article':2,'gallery':1,'poll':9}}");
        assertEquals("v", v.getAsString("cText5"));
        assertEquals(Integer.valueOf(3), v.getAsInteger("cInt1"));

        // A sum of 0 leaves the endtime value in cInt1.
        v = map(ARTICLE + ",'endtime':5,'relatedAssetCounts':{'article':0}}");
        assertEquals("a zero count keeps the end time", Integer.valueOf(5), v.getAsInteger("cInt1"));
    }

    @Test
    public void mapsGeolocationVenueAndContact() throws Exception {
        // Geolocation, venue and contact each map to their own columns. Empty values are skipped,
        // as with longitude here and phone, which would have gone to cText5.
        ContentValues v = map(ARTICLE.replace("article", "event")
                + ",'geolocation':{'latitude':43.07,'longitude':''},"
                + "'venue':{'name':'Overture','city':'Madison','latitude':43.1,'longitude':-89.4},"
                + "'contact':{'name':'Ann','email':'ann@x','phone':''}}");
        assertEquals(43.07, v.getAsDouble("latitude"), 0.001);
        assertFalse(v.containsKey("longitude"));
        assertEquals("Overture", v.getAsString("cText11"));
        assertEquals("Madison", v.getAsString("cText14"));
        assertEquals(-89.4, v.getAsDouble("cDouble2"), 0.001);
        assertEquals("Ann", v.getAsString("cText4"));
        assertEquals("ann@x", v.getAsString("cText6"));
        assertFalse(v.containsKey("cText5"));
    }

    @Test
    public void imageOperationsSplitFirstAndRestAndSkipIncompleteImages() throws Exception {
        // The first image has no id and two versions, the second has no versions, and the third
        // has id img3 and one version.
        JSONObject item = new JSONObject(ARTICLE + ",'images':["
                + "{'description':'d','byline':'','versions':{'100':{'url':'u1','width':100,'height':75},"
                + "'full':{'url':'uf','width':1024,'height':768}}},"
                + "{'id':'img2','description':'','byline':'b'},"
                + "{'id':'img3','description':'','byline':'b','versions':{'300':{'url':'u3','width':300,'height':200}}}]}");
        // The handler is built with the content id a1, which names the generated image rows and
        // the links.
        BloxJsonHandler handler = new BloxCommentsHandler(null, "a1");

        ArrayList<ContentProviderOperation> first = handler.generateFirstImagesOperations(item);
        // The 3 operations are one per version of the first image (100 and full) plus its link
        // into a1's images.
        assertEquals(3, first.size());
        ContentValues version = values(first.get(0));
        // The first image has no id, so its id is built from the content id and the image index 0.
        // Its empty byline is not written.
        assertEquals("a1_image_0", version.getAsString("id"));
        assertEquals("d", version.getAsString("description"));
        assertFalse(version.containsKey("byline"));
        ContentValues link = values(first.get(2));
        assertEquals(NewsReaderContract.Content.buildImagesDirUri("a1"), first.get(2).getUri());
        assertEquals(Integer.valueOf(0), link.getAsInteger("image_priority"));

        // Covers the images after the first. img2 has no versions and gives nothing; img3 gives
        // one version row and one link.
        ArrayList<ContentProviderOperation> rest = handler.generateRestImagesOperations(item);
        assertEquals("the image without versions is skipped", 2, rest.size());
        // The priority is the image's index in the array, 2, not its position among the kept
        // images.
        assertEquals(Integer.valueOf(2), values(rest.get(1)).getAsInteger("image_priority"));
        assertEquals("img3", values(rest.get(1)).getAsString("image_uuid"));
    }

    @Test
    public void keywordOperationsCoverBothKeywordLists() throws Exception {
        // Two keywords plus one internal keyword give 3 operations, with the internal one last.
        JSONObject item = new JSONObject(ARTICLE + ",'keywords':['bikes','council'],'internalKeywords':['x']}");
        ArrayList<ContentProviderOperation> ops = new BloxCommentsHandler(null, "a1").generateKeywordOperations(item);
        assertEquals(3, ops.size());
        assertEquals(NewsReaderContract.Content.buildKeywordsDirUri("a1"), ops.get(0).getUri());
        assertEquals("x", values(ops.get(2)).getAsString("keyword"));
        // The last keyword operation allows the batch to yield.
        assertTrue(ops.get(2).isYieldAllowed());
    }
}
