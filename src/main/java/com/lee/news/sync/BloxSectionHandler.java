/*
 * Turns a section feed's "items" array into ContentProvider operations that replace the section's
 * item list. parse queues a delete of the section's links. Then, for each item, it asks the
 * inherited mapBloxValuesToOperation for a content insert and, unless the item is rejected, adds
 * the operations from itemOperations. BloxSingleItemHandler reuses itemOperations with its own
 * priority and possibly no section hash.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stores a section's list of items and replaces the section's links with the new list.
 */
public class BloxSectionHandler extends BloxJsonHandler {

    private static final String TAG = LogUtils.makeLogTag("BloxSectionHandler");

    protected final String sectionHash;

    public BloxSectionHandler(Context context, String sectionHash) {
        super(context);
        this.sectionHash = sectionHash;
    }

    @Override
    protected void init() {
        notificationUri = Sections.buildContentDirUri(sectionHash);
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            // Parsing "items" first means a malformed response throws before any delete is queued.
            JSONArray items = new JSONObject(json).getJSONArray("items");
            // Queued before the inserts, so when the batch is applied in order the section ends up
            // linked to just this response's items.
            batch.add(ContentProviderOperation.newDelete(Sections.buildContentDirUri(sectionHash)).build());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentProviderOperation.Builder op = mapBloxValuesToOperation(item,
                        ContentProviderOperation.newInsert(Content.CONTENT_URI));
                // A null builder means mapBloxValuesToOperation rejected the item. It is skipped
                // with no content row and no link.
                if (op == null) {
                    LogUtils.LOGD(TAG, "skipped item " + i + " of " + sectionHash);
                    continue;
                }
                // Priority counts down from the array length, so the first item ranks highest.
                // With 3 items the priorities are 3, 2 and 1, and a skipped item leaves a gap.
                batch.addAll(itemOperations(item, op, items.length() - i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return batch;
    }

    /**
     * The item's content row, its link into the section (when there is one) at the given
     * priority, its keywords and its images.
     */
    protected ArrayList<ContentProviderOperation> itemOperations(JSONObject item,
            ContentProviderOperation.Builder op, int priority) throws JSONException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        batch.add(op.build());
        // Null when the handler was built without a section, as BloxSingleItemHandler's
        // one-argument constructor does; the item is then stored with no section link.
        if (sectionHash != null) {
            batch.add(ContentProviderOperation.newInsert(Sections.buildContentDirUri(sectionHash))
                    .withValue("section_hash", sectionHash)
                    .withValue("content_uuid", item.getString("id"))
                    .withValue("section_priority", priority)
                    .withValue("created_at", getTime())
                    .build());
        }
        batch.addAll(generateKeywordOperations(item));
        batch.addAll(generateFirstImagesOperations(item));
        batch.addAll(generateRestImagesOperations(item));
        return batch;
    }
}
