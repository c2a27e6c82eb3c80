/*
 * Turns Blox JSON items into content provider insert operations and applies them in one batch.
 * Subclasses supply init and parse; parseAndApply runs them on an AsyncTask thread, closes the
 * oldContent cursor, applies the batch under the NewsReaderContract authority, notifies
 * notificationUri and, when given a sync token, broadcasts that the sync is complete. The static
 * helpers map a single item's fields onto a row builder through fixed key-to-column tables, and
 * build keyword and image rows keyed by the item's id. Every instance shares one static context,
 * so the most recently constructed handler's context is used by all of them.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.StopWatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lee.util.LogUtils.LOGE;
import static com.lee.util.LogUtils.makeLogTag;

/**
 * Base handler that turns Blox JSON items, including images, keywords,
 * geolocation, contact and venue data, into content provider operations.
 */

public abstract class BloxJsonHandler {

    private static final String TAG = makeLogTag("BloxJsonHandler");
    /**
     * Static, so each constructor call replaces it for every handler; notifyChange, parseAndApply
     * and sendSyncBroadcast all use whichever context was stored last.
     */
    protected static Context mContext;
    /**
     * Stays null unless a subclass sets it; while null, notifyChange sends nothing.
     */
    protected Uri notificationUri;
    /**
     * A cursor a subclass may open in init or parse; parseAndApply closes it once parse returns,
     * so it can only be read during those two calls.
     */
    protected Cursor oldContent;

    /**
     * Guava's ImmutableMap iterates in insertion order and later withValue calls replace earlier
     * ones, so keys sharing a column resolve by position: resource_url, video_id and city all map
     * to cText5, and an item carrying both video_id and city keeps city.
     */
    private static ImmutableMap<String, String> bloxJsonToDbTextMappings =
            ImmutableMap.<String, String>builder()
                    .put("id", "id")
                    .put("type", "type")
                    .put("title", "title")
                    .put("url", "url")
                    .put("resource_url", "cText5")
                    .put("body", "cTextNoCase1")
                    .put("video_id", "cText5")
                    .put("website", "cText2")
                    .put("cost", "cText3")
                    .put("permalink", "cText1")
                    .put("byline", "cText2")
                    .put("subhead", "cText3")
                    .put("prologue", "cText4")
                    .put("schedule", "cText1")
                    .put("description", "cTextNoCase1")
                    .put("business_id", "cText1")
                    .put("address1", "cText3")
                    .put("address2", "cText4")
                    .put("city", "cText5")
                    .put("state", "cText6")
                    .put("zipCode", "cText7")
                    .put("phone", "cText8")
                    .put("canonical", "canonical")
                    .put("sections", "sections")
                    .put("keywords", "keywords")
                    .put("internalKeywords", "internal_keywords")
                    .build();

    private static ImmutableMap<String, String> bloxGeoJsonToDbDoubleMappings =
            ImmutableMap.<String, String>builder()
                    .put("latitude", "latitude")
                    .put("longitude", "longitude")
                    .build();

    /**
     * Applied after the top-level text map, so a contact name replaces prologue or address2 in
     * cText4, and a contact phone replaces resource_url, video_id or city in cText5.
     */
    private static ImmutableMap<String, String> bloxContactJsonToDbTextMappings =
            ImmutableMap.<String, String>builder()
                    .put("name", "cText4")
                    .put("phone", "cText5")
                    .put("email", "cText6")
                    .put("screen_name", "cText7")
                    .put("avatar", "cText8")
                    .build();

    /**
     * Venue text goes to cText9 through cText16, which no other table uses.
     */
    private static ImmutableMap<String, String> bloxVenueJsonToDbTextMappings =
            ImmutableMap.<String, String>builder()
                    .put("uuid", "cText9")
                    .put("logo", "cText10")
                    .put("name", "cText11")
                    .put("url", "cText12")
                    .put("address", "cText13")
                    .put("city", "cText14")
                    .put("state", "cText15")
                    .put("zip", "cText16")
                    .build();

    /**
     * Venue coordinates go to their own cDouble columns, separate from the latitude and longitude
     * filled from geolocation.
     */
    private static ImmutableMap<String, String> bloxVenueJsonToDbDoubleMappings =
            ImmutableMap.<String, String>builder()
                    .put("latitude", "cDouble1")
                    .put("longitude", "cDouble2")
                    .build();

    /**
     * endtime and yearstarted share cInt1, so yearstarted wins when both are present;
     * featuredPriority's cInt2 is later replaced by supportsComments, and cInt1 by a positive
     * related-asset total.
     */
    private static ImmutableMap<String, String> bloxJsonToDbIntegerMappings =
            ImmutableMap.<String, String>builder()
                    .put("starttime", "starttime")
                    .put("revision", "revision")
                    .put("lastupdated", "last_updated")
                    .put("commentCount", "cInt3")
                    .put("endtime", "cInt1")
                    .put("duration", "cInt4")
                    .put("yearstarted", "cInt1")
                    .put("featuredPriority", "cInt2")
                    .build();

    /**
     * true is stored as 1 and false as 0; this table is applied after the integer one, so it wins
     * on shared columns.
     */
    private static ImmutableMap<String, String> bloxJsonBooleanToDbIntegerMappings =
            ImmutableMap.<String, String>builder()
                    .put("supportsComments", "cInt2")
                    .put("recur", "cInt5")
                    .build();

    /**
     * Only these five keys of relatedAssetCounts are summed into cInt1; any other key in that
     * object is ignored.
     */
    public static ImmutableList<String> bloxRelatedAssetCountsJsonToIntegerMappings = ImmutableList.of(
            "article",
            "audio",
            "link",
            "youtube",
            "gallery"
    );

    /**
     * Each key must be present and its string form non-empty, or mapBloxValuesToOperation returns
     * null for the item.
     */
    public static ImmutableList<String> bloxMustHaveMappings = ImmutableList.of(
            "id",
            "type",
            "starttime",
            "title",
            "url"
    );

    public BloxJsonHandler(Context context) {
        mContext = context;
    }

    protected void notifyChange() {
        if (notificationUri != null) {
            mContext.getContentResolver().notifyChange(notificationUri, null);
        }
    }

    /**
     * Parses the Json in the background and applies the resulting operations.
     *
     * @param json the Json to parse
     */
    public final void parseAndApply(String json) {
        parseAndApply(json, null);
    }

    /**
     * Returns at once; all work, including the broadcast, runs on the AsyncTask thread.
     */
    public final void parseAndApply(final String json, final String syncToken) {
        final ContentResolver resolver = mContext.getContentResolver();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    StopWatch clock = StopWatch.startEvent(TAG, "parseAndApply");
                    // Runs before parse so the subclass can prepare state, such as oldContent,
                    // that parse reads.
                    init();
                    clock.checkPoint("init done");
                    ArrayList<ContentProviderOperation> batch = parse(json);
                    // Closed as soon as parsing ends, before the batch is applied.
                    if (oldContent != null) {
                        oldContent.close();
                    }
                    clock.checkPoint("parsed batch size: " + batch.size());
                    resolver.applyBatch(NewsReaderContract.CONTENT_AUTHORITY, batch);
                    clock.checkPoint("applyBatch");
                    // Reached only when applyBatch returned, so a failed batch sends no change
                    // notification.
                    notifyChange();
                    clock.checkPoint("notifyChange");
                    clock.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    LOGE(TAG, "RemoteException: " + e.getMessage());
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    LOGE(TAG, "OperationApplicationException: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    LOGE(TAG, "IOException: " + e.getMessage());
                } finally {
                    // Also closes oldContent when parse throws before the close above.
                    if (oldContent != null) {
                        oldContent.close();
                    }
                }
                // Placed after the catch blocks, so a successful batch and one that hit a caught
                // exception both report MESSAGE_SYNC_COMPLETE.
                sendSyncBroadcast(syncToken, BloxSyncService.MESSAGE_SYNC_COMPLETE);
                return null;
            }
        }.execute();
    }

    private void sendSyncBroadcast(String syncToken, String syncEvent) {
        // A null token, as passed by the one-argument overload, sends no broadcast.
        if (syncToken != null) {
            Intent syncBroadcast = new Intent(BloxSyncService.ACTION_SYNC_EVENT);
            syncBroadcast.putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, syncToken);
            syncBroadcast.putExtra(BloxSyncService.EXTRA_SYNC_EVENT, syncEvent);
            mContext.sendBroadcast(syncBroadcast);
        }
    }

    /**
     * Called on the background thread before parse.
     */
    protected abstract void init();

    /**
     * Called on the background thread; every operation in the returned list is applied in one
     * applyBatch call.
     */
    public abstract ArrayList<ContentProviderOperation> parse(String json) throws IOException;


    /**
     * Builds one insert into the item's keywords directory per entry of keywords and then
     * internalKeywords; both go to the same keyword column. If reading id fails the list is empty;
     * a failure mid-array keeps the rows already built.
     */
    public ArrayList<ContentProviderOperation> generateKeywordOperations(JSONObject bloxItem) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            String contentId = bloxItem.getString("id");
            if (bloxItem.has("keywords")) {
                JSONArray mKeys = bloxItem.getJSONArray("keywords");
                for (int i = 0; i < mKeys.length(); i++) {
                    String keyword = mKeys.getString(i);
                    ContentProviderOperation.Builder mOp = ContentProviderOperation
                            .newInsert(NewsReaderContract.Content.buildKeywordsDirUri(contentId))
                            .withValue("created_at", getTime())
                            .withValue("content_uuid", contentId)
                            .withValue("keyword", keyword);

                    batch.add(mOp.build());
                }
            }

            if (bloxItem.has("internalKeywords")) {
                JSONArray mKeys = bloxItem.getJSONArray("internalKeywords");
                for (int i = 0; i < mKeys.length(); i++) {
                    String keyword = mKeys.getString(i);
                    ContentProviderOperation.Builder mOp = ContentProviderOperation
                            .newInsert(NewsReaderContract.Content.buildKeywordsDirUri(contentId))
                            .withValue("created_at", getTime())
                            .withValue("content_uuid", contentId)
                            .withValue("keyword", keyword);

                    // Only the last internal keyword lets applyBatch yield, so the yield point
                    // comes after all of this item's keyword rows.
                    if (i + 1 == mKeys.length()) {
                        mOp.withYieldAllowed(true);
                    }
                    batch.add(mOp.build());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return batch;
    }

    /**
     * The i < 1 bound limits this to the first image, which is given priority 0.
     */
    public ArrayList<ContentProviderOperation> generateFirstImagesOperations(JSONObject mJson) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            String contentId = mJson.getString("id");
            if (mJson.has("images")) {
                JSONArray mImages = mJson.getJSONArray("images");
                for (int i = 0; i < mImages.length() && i < 1; i++) {
                    JSONObject image = mImages.getJSONObject(i);
                    batch.addAll(generateImagesOperations(image, contentId, i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return batch;
    }

    /**
     * Starts at index 1, covering the images generateFirstImagesOperations leaves out; each
     * image's index becomes its priority.
     */
    public ArrayList<ContentProviderOperation> generateRestImagesOperations(JSONObject mJson) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            String contentId = mJson.getString("id");
            if (mJson.has("images")) {
                JSONArray mImages = mJson.getJSONArray("images");
                for (int i = 1; i < mImages.length(); i++) {
                    JSONObject image = mImages.getJSONObject(i);
                    batch.addAll(generateImagesOperations(image, contentId, i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return batch;
    }

    /**
     * Inserts one Images row per entry of versions, tagged with that entry's key, then one row
     * linking the image to the content item with count as its priority.
     */
    public ArrayList<ContentProviderOperation> generateImagesOperations(JSONObject image, String contentId, int count) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            String id;
            if (image.has("id")) {
                id = image.getString("id");
            } else {
                // Images without their own id get one derived from the item, e.g. content "abc" at
                // count 2 gives "abc_image_2".
                id = contentId + "_image_" + count;
            }

            // description and byline are required; if either is missing, the JSONException is
            // caught and no rows are built for this image.
            String description = image.getString("description");
            String byline = image.getString("byline");
            JSONObject versions = image.getJSONObject("versions");
            Iterator<String> keys = versions.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // Height and width are read as strings and then parsed into ints.
                int height = Integer.parseInt(versions.getJSONObject(key).getString("height"));
                int width = Integer.parseInt(versions.getJSONObject(key).getString("width"));
                String url = versions.getJSONObject(key).getString("url");

                ContentProviderOperation.Builder mOp = ContentProviderOperation
                        .newInsert(NewsReaderContract.Images.CONTENT_URI)
                        .withValue("created_at", getTime())
                        .withValue("id", id)
                        .withValue("height", height)
                        .withValue("width", width)
                        .withValue("url", url)
                        .withValue("tag", key);

                if (!byline.isEmpty()) {
                    mOp.withValue("byline", byline);
                }

                if (!description.isEmpty()) {
                    mOp.withValue("description", description);
                }

                batch.add(mOp.build());
            }

            // Built only after every version succeeds; a failure inside the loop keeps earlier
            // version rows but drops this link row.
            ContentProviderOperation.Builder rOp = ContentProviderOperation
                    .newInsert(NewsReaderContract.Content.buildImagesDirUri(contentId))
                    .withValue("created_at", getTime())
                    .withValue("content_uuid", contentId)
                    .withValue("image_priority", count)
                    .withValue("image_uuid", id);

            batch.add(rOp.build());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return batch;
    }

    protected static int getTime() {
        // Seconds since the epoch, truncated: 5,900 ms gives 5.
        return (int) (new Date().getTime() / 1000);
    }

    public static boolean isBloxItemOfAcceptedType(JSONObject bloxItem) {
        // String.matches needs the whole type to match, so "article" passes but "articles" fails.
        String typeRegEx = "(article|link|youtube|collection|event|business)";
        String type;

        try {
            type = bloxItem.getString("type");
            return type.matches(typeRegEx);
        } catch (JSONException je) {
            // A missing or unreadable type falls through to false.
            je.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the builder from an accepted item and returns it, or returns null when the type is not
     * accepted or a required field is missing, so callers must check for null.
     */
    public static ContentProviderOperation.Builder mapBloxValuesToOperation(
            JSONObject mJson, ContentProviderOperation.Builder mOp) {

        if (isBloxItemOfAcceptedType(mJson)) {
            //every required field must be present and non-empty
            for (String mKey : bloxMustHaveMappings) {
                if (!mJson.has(mKey)) {
                    return null;
                }
                try {
                    if (mJson.getString(mKey).isEmpty()) {
                        return null;
                    }
                } catch (JSONException je) {
                    return null;
                }
            }

            // A failure reading one key skips only that key; empty strings are never written.
            for (String mKey : bloxJsonToDbTextMappings.keySet()) {
                if (mJson.has(mKey)) {
                    try {
                        String value = mJson.getString(mKey);
                        if (!value.isEmpty()) {
                            mOp.withValue(bloxJsonToDbTextMappings.get(mKey), value);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            for (String mKey : bloxJsonToDbIntegerMappings.keySet()) {
                if (mJson.has(mKey)) {

                    try {
                        // The string check skips empty values, and getInt also accepts numeric
                        // strings such as "42".
                        if (!mJson.getString(mKey).isEmpty()) {
                            int value = mJson.getInt(mKey);
                            mOp.withValue(bloxJsonToDbIntegerMappings.get(mKey), value);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            for (String mKey : bloxJsonBooleanToDbIntegerMappings.keySet()) {
                if (mJson.has(mKey)) {
                    try {
                        if (!mJson.getString(mKey).isEmpty()) {
                            boolean value = mJson.getBoolean(mKey);
                            mOp.withValue(bloxJsonBooleanToDbIntegerMappings.get(mKey), value ? 1 : 0);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            // The try wraps the whole loop, so an unreadable latitude also stops longitude from
            // being read.
            if (mJson.has("geolocation")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("geolocation");
                    for (String mKey : bloxGeoJsonToDbDoubleMappings.keySet()) {
                        if (mObj.has(mKey) && !mObj.getString(mKey).isEmpty()) {

                            Double value = mObj.getDouble(mKey);
                            mOp.withValue(bloxGeoJsonToDbDoubleMappings.get(mKey), value);
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            if (mJson.has("contact")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("contact");
                    for (String mKey : bloxContactJsonToDbTextMappings.keySet()) {
                        if (mObj.has(mKey) && !mObj.getString(mKey).isEmpty()) {

                            String value = mObj.getString(mKey);
                            if (!value.isEmpty()) {
                                mOp.withValue(bloxContactJsonToDbTextMappings.get(mKey), value);
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

            if (mJson.has("venue")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("venue");
                    for (String mKey : bloxVenueJsonToDbTextMappings.keySet()) {
                        if (mObj.has(mKey) && !mObj.getString(mKey).isEmpty()) {

                            String value = mObj.getString(mKey);
                            if (!value.isEmpty()) {
                                mOp.withValue(bloxVenueJsonToDbTextMappings.get(mKey), value);
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

            // A second pass over the venue object, this time for its coordinates.
            if (mJson.has("venue")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("venue");
                    for (String mKey : bloxVenueJsonToDbDoubleMappings.keySet()) {
                        if (mObj.has(mKey) && !mObj.getString(mKey).isEmpty()) {

                            Double value = mObj.getDouble(mKey);
                            mOp.withValue(bloxVenueJsonToDbDoubleMappings.get(mKey), value);
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

            // For example article 2 and gallery 3 give cInt1 = 5; a total of 0 leaves any cInt1
            // set earlier, and a bad count skips the whole sum.
            if (mJson.has("relatedAssetCounts")) {
                //sum of all related asset counts
                int relatedCount = 0;
                try {
                    JSONObject mObj = mJson.getJSONObject("relatedAssetCounts");
                    for (String mKey : bloxRelatedAssetCountsJsonToIntegerMappings) {
                        if (mObj.has(mKey) && !mObj.getString(mKey).isEmpty()) {

                            int value = mObj.getInt(mKey);
                            relatedCount += value;
                        }
                    }
                    if (relatedCount > 0) {
                        mOp.withValue("cInt1", relatedCount);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

            // Set last, so every non-null builder this returns carries created_at.
            mOp.withValue("created_at", getTime());

            return mOp;
        }

        return null;

    }

}
