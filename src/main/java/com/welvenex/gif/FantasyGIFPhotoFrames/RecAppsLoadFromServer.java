/*
 * Fetches a URL on an AsyncTask's background thread, cuts the JSON out of the JavaScript call that
 * wraps it, parses it and passes only its table object to an AsyncResult on the main thread. A
 * caller builds a DownloadWebpageTask with its callback and executes it with the feed URL as the
 * first argument; any further arguments are ignored. downloadUrl is the blocking HTTP read behind
 * it, and nothing in the class keeps state between tasks.
 */
package com.welvenex.gif.FantasyGIFPhotoFrames;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the recommended apps' spreadsheet feed, a Google Visualization "tq" answer.
 */
public class RecAppsLoadFromServer {

    private static final String TAG = "RecAppsLoadFromServer";
    private static final String RESPONSE_CALL = "setResponse(";

    public interface AsyncResult {
        void onResult(JSONObject object);
    }

    /**
     * Fetches the URL off the main thread and hands the answer's "table" object, which holds
     * "rows", to the callback on the main thread. A failed fetch, or an answer that is not
     * google.visualization.Query.setResponse({...}), is only logged, and the callback is not called.
     */
    public static class DownloadWebpageTask extends AsyncTask<String, Void, JSONObject> {

        private final AsyncResult callback;

        public DownloadWebpageTask(AsyncResult callback) {
            this.callback = callback;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            try {
                String response = downloadUrl(urls[0]);
                int start = response.indexOf(RESPONSE_CALL);
                int end = response.lastIndexOf(')');
                if (start < 0 || end < start) {
                    Log.d(TAG, "doInBackground: not a Visualization answer: " + response);
                    return null;
                }
                return new JSONObject(response.substring(start + RESPONSE_CALL.length(), end))
                        .getJSONObject("table");
            } catch (IOException | JSONException e) {
                Log.d(TAG, "doInBackground: " + urls[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject table) {
            // A null table means the failure was already logged, so the callback only ever
            // receives a non-null table.
            if (table != null) {
                callback.onResult(table);
            }
        }
    }

    private static String downloadUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
