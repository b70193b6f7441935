/*
 * Holds the list of saved downloads and converts it to and from a JSON object of the form
 * {"queue":[...]}, with one object per DownloadData under the same snake_case keys the fields use.
 * The string constructor reads the keys toJson writes, so a queue saved with toJson reads back
 * through that constructor.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved download queue and its JSON form.
 */
public class Downloads {

    private List<DownloadData> mQueue = new ArrayList<>();

    public Downloads() {
    }

    public Downloads(String json) throws JSONException {
        // A missing queue array, or a missing type, url, download_directory or priority in any
        // entry, throws JSONException, so the caller gets no partial queue.
        JSONArray queue = new JSONObject(json).getJSONArray("queue");
        for (int i = 0; i < queue.length(); i++) {
            JSONObject o = queue.getJSONObject(i);
            DownloadData d = new DownloadData();
            d.type = o.getInt("type");
            d.url = o.getString("url");
            // Absent optional keys read as null, false or 0.
            d.user_agent = o.optString("user_agent", null);
            d.download_directory = o.getString("download_directory");
            d.vertical = o.optString("vertical", null);
            d.priority = o.getLong("priority");
            d.preview_enabled = o.optBoolean("preview_enabled");
            d.product_preview_enabled = o.optBoolean("product_preview_enabled");
            d.is_product_entitled = o.optBoolean("is_product_entitled");
            d.product_preview_index = o.optInt("product_preview_index");
            mQueue.add(d);
        }
    }

    public List<DownloadData> getQueue() {
        return mQueue;
    }

    public void setQueue(List<DownloadData> queue) {
        mQueue = queue;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray queue = new JSONArray();
        for (DownloadData d : mQueue) {
            // org.json's put drops a key whose value is null, so a null user_agent or vertical is
            // simply absent and reads back as null.
            queue.put(new JSONObject()
                    .put("type", d.type)
                    .put("url", d.url)
                    .put("user_agent", d.user_agent)
                    .put("download_directory", d.download_directory)
                    .put("vertical", d.vertical)
                    .put("priority", d.priority)
                    .put("preview_enabled", d.preview_enabled)
                    .put("product_preview_enabled", d.product_preview_enabled)
                    .put("is_product_entitled", d.is_product_entitled)
                    .put("product_preview_index", d.product_preview_index));
        }
        return new JSONObject().put("queue", queue);
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // Falls back to the list's own toString when the JSON conversion fails.
            return "Downloads" + mQueue;
        }
    }

    /** One saved download: type 0 metadata, 1 vertical. */
    public static class DownloadData {
        public int type;
        public String url;
        public String user_agent;
        public String download_directory;
        public String vertical;
        public long priority;
        public boolean preview_enabled;
        public boolean product_preview_enabled;
        public boolean is_product_entitled;
        public int product_preview_index;

        public DownloadData() {
        }
    }
}
