/*
 * Queries the Giphy API for trending and searched GIFs and stickers, running each request on its
 * own new thread, and hands the raw response to a GiphyCallback on the main thread. GIF searches
 * also track paging. searchGifs saves the encoded keyword and resets the fetched count, and each
 * gif search response updates the total and fetched counts from its pagination object.
 * loadMoreGifs then requests the next page at that offset until all results are fetched.
 */
package com.quavovik.pocketvideo.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GiphyClient {
    /**
     * Updated only from gif search responses; loadMoreGifs compares the two counts to decide
     * whether another page exists.
     */
    private int totalCount = 0;
    private int fetchedCount = 0;
    private String query;

    /**
     * Read errors are logged, and whatever was read so far is returned, possibly an empty string.
     */
    private String readStream(InputStream in) {
        BufferedReader stream = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            while ((line = stream.readLine()) != null) {
                sb.append(line);
            }
        }
        catch (IOException e) {
            Log.e("GiphyClient", "IOException", e);
        }
        return sb.toString();
    }

    // Encodes the keyword as a query parameter value; spaces become "+"
    private static String encodeKeyword(String keyword) {
        try {
            return URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return keyword.replaceAll(" ", "+");
        }
    }

    private void fetch(final String url, final GiphyCallback callback) {
        Runnable runnable = new Runnable() {
            public void run() {
                String exc = "IOException";
                try {
                    HttpURLConnection connection = (HttpURLConnection) (new URL(DensityUtils.serverUrl(url))).openConnection();
                    final int responseCode = connection.getResponseCode();
                    // For error statuses getInputStream throws IOException, so the callback runs
                    // only when the body can be read; failures are only logged.
                    final String responseText = readStream(connection.getInputStream());

                    try {
                        // A body that is not a JSON object is logged here, but the callback still
                        // gets the raw text.
                        JSONObject response = new JSONObject(responseText);
                        // Only gif searches page, so trending and sticker results leave the counts.
                        if (response.has("pagination") && url.contains("/gifs/search")) {
                            JSONObject pagination = response.getJSONObject("pagination");
                            totalCount = pagination.getInt("total_count");
                            // Counts accumulate across pages: a first page with count 25 of
                            // total_count 100 leaves fetchedCount at 25, which loadMoreGifs sends
                            // as the next offset.
                            fetchedCount += pagination.getInt("count");
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable(this, "JSON Exception", e);
                    }

                    if (callback != null) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(responseCode, responseText);
                            }
                        });
                    }
                } catch (MalformedURLException e) {
                    exc = "Malformed URL Exception";
                    Log.e("GiphyClient", exc, e);
                } catch (IOException e) {
                    Log.e("GiphyClient", exc, e);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void loadTrendingGifs(GiphyCallback callback) {
        fetch("https://api.giphy.com/v1/gifs/trending?api_key=YOUR_GIPHY_API_KEY", callback);
    }

    public void searchGifs(String keyword, GiphyCallback callback) {
        query = encodeKeyword(keyword);
        // Reset so the new search starts its offsets from zero; totalCount is replaced when the
        // response arrives.
        fetchedCount = 0;
        String url = String.format("https://api.giphy.com/v1/gifs/search?q=%s&api_key=YOUR_GIPHY_API_KEY", query);
        fetch(url, callback);
    }

    public void loadTrendingStickers(GiphyCallback callback) {
        fetch("https://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY", callback);
    }

    public void searchStickers(String keyword, GiphyCallback callback) {
        String encoded = encodeKeyword(keyword);
        // Sticker searches ask for 20 results and leave query and the counts alone, so
        // loadMoreGifs keeps paging the last gif search.
        String url = String.format("https://api.giphy.com/v1/stickers/search?q=%s&api_key=YOUR_GIPHY_API_KEY&limit=20", encoded);
        fetch(url, callback);
    }

    public void loadMoreGifs(GiphyCallback callback) {
        // Does nothing, and does not call back, when no gif search has run or fetchedCount has
        // reached totalCount.
        if (query == null || fetchedCount >= totalCount) {
            return;
        }
        String url = String.format("https://api.giphy.com/v1/gifs/search?q=%s&api_key=YOUR_GIPHY_API_KEY&offset=%s",query, fetchedCount);
        fetch(url, callback);
    }

    public interface GiphyCallback {
        void onResponse(int code, String response);
    }
}
