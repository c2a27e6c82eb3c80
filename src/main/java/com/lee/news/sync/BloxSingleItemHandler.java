package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stores one item, linking it on top of a section when a section hash is given.
 */
public class BloxSingleItemHandler extends BloxJsonHandler {

    private static final String TAG = LogUtils.makeLogTag("BloxSingleItemHandler");

    private final String sectionHash;

    public BloxSingleItemHandler(Context context) {
        this(context, null);
    }

    public BloxSingleItemHandler(Context context, String sectionHash) {
        super(context);
        this.sectionHash = sectionHash;
    }

    @Override
    protected void init() {
        notificationUri = sectionHash != null ? Sections.buildContentDirUri(sectionHash) : null;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            JSONObject item = new JSONObject(json);
            ContentProviderOperation.Builder op = mapBloxValuesToOperation(item,
                    ContentProviderOperation.newInsert(Content.CONTENT_URI));
            if (op == null) {
                LogUtils.LOGD(TAG, "item rejected");
                return batch;
            }
            String contentId = item.getString("id");
            if (notificationUri == null) {
                notificationUri = Content.buildContentUri(contentId);
            }
            batch.add(op.build());
            if (sectionHash != null) {
                batch.add(ContentProviderOperation.newInsert(Sections.buildContentDirUri(sectionHash))
                        .withValue("section_hash", sectionHash)
                        .withValue("content_uuid", contentId)
                        .withValue("section_priority", getTime())
                        .withValue("created_at", getTime())
                        .build());
            }
            batch.addAll(generateKeywordOperations(item));
            batch.addAll(generateFirstImagesOperations(item));
            batch.addAll(generateRestImagesOperations(item));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return batch;
    }
}
