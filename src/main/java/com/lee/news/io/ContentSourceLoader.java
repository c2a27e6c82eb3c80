/*
 * Downloads a JSON feed over HTTP and turns each element of its "items" array into an Article.
 * loadFeederUrl drives the flow: fetch returns the response body as text, the parsed array is
 * walked in order, and toArticle builds one Article per item. The class keeps no state between
 * calls. Every caller shares the one instance from getInstance, and each call opens and closes its
 * own connection.
 */
package com.lee.news.io;

import com.lee.news.model.Article;
import com.lee.news.model.BloxContent;
import com.lee.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a feed URL ({"items":[…]}) and turns its items into articles. Blocking: call it off the
 * main thread.
 */
public class ContentSourceLoader {

    private static final String TAG = LogUtils.makeLogTag("ContentSourceLoader");
    private static final String BUSINESS_TYPE = "business";

    /**
     * Created lazily by the first getInstance call; the synchronized method keeps two threads from
     * creating two instances.
     */
    private static ContentSourceLoader sInstance;

    private ContentSourceLoader() {
    }

    public static synchronized ContentSourceLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ContentSourceLoader();
        }
        return sInstance;
    }

    /**
     * Returns the items of the feed at url; an unreachable feed or bad JSON gives an empty list.
     */
    public List<? extends BloxContent> loadFeederUrl(String url) {
        // Filled item by item and cleared in both catch blocks, so an IOException or JSONException
        // part way through gives an empty list rather than a partial one.
        List<Article> content = new ArrayList<Article>();
        try {
            // A body that is not a JSON object, or one with no "items" array, throws JSONException
            // here; so does any element of the array that is not an object.
            JSONArray items = new JSONObject(fetch(url)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                content.add(toArticle(items.getJSONObject(i)));
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "IOException loading " + url + ": " + e.getMessage());
            content.clear();
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException loading " + url + ": " + e.getMessage());
            content.clear();
        }
        LogUtils.LOGD(TAG, "loaded " + content.size() + " items from " + url);
        return content;
    }

    private String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            // Any status but 200, for example 204 or 404, becomes an IOException, which
            // loadFeederUrl turns into an empty list.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back; the JSON parser treats
                // it as whitespace.
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    private Article toArticle(JSONObject item) throws JSONException {
        String type = item.optString("type");
        String prologue;
        String body;
        // Business items have no prologue or body fields, so their prologue becomes "address1,
        // city" and their body the description. For example, "12 Main St" and "Ames" give "12 Main
        // St, Ames". When both parts are missing the prologue is ", ", because optString defaults
        // to an empty string.
        if (BUSINESS_TYPE.equals(type)) {
            prologue = item.optString("address1") + ", " + item.optString("city");
            body = item.optString("description", null);
        } else {
            // These branches pass null for a missing prologue or body, unlike the business branch,
            // whose address parts default to empty strings.
            prologue = item.optString("prologue", null);
            body = item.optString("body", null);
        }

        String imageUrl = null;
        JSONArray images = item.optJSONArray("images");
        if (images != null && images.length() > 0) {
            JSONObject versions = images.getJSONObject(0).optJSONObject("versions");
            // Only the "100" version of the first image is used. With no images, no versions
            // object or no "100" key, the image URL stays null.
            if (versions != null && versions.has("100")) {
                imageUrl = versions.getJSONObject("100").optString("url", null);
            }
        }

        // A missing id or title becomes an empty string, not null.
        return new Article(item.optString("id"), item.optString("title"), prologue, imageUrl, body);
    }
}
