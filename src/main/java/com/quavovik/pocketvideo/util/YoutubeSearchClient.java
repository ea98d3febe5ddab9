/*
 * Queries the YouTube Data API v3 search endpoint for videos, ten per page, and passes the items
 * array to a SearchListener. search(query, listener) stores the URL-encoded query and resets
 * paging. Both search methods call request, which builds the URL from the stored query and
 * pageToken and fetches it on a new thread. Each parsed response stores nextPageToken, so calling
 * search(listener) again requests the next page of the same query.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeSearchClient {

  public interface SearchListener {
    public void onSuccess(JSONArray result);
    public void onError(String message);
  }

  /**
   * These fields are shared between the caller and the worker threads and carry paging state from
   * one request to the next.
   */
  private String pageToken;
  private String requestUrl;
  private String query;

  private String readStream(InputStream is) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder builder = new StringBuilder();
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    } catch( IOException e ) {
      Log.e("YoutubeAPIClient", "IOException", e);
    }
    return builder.toString();
  }

  private void request(final SearchListener listener) {
    requestUrl = "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video"
        + "&key=YOUR_API_KEY"
        + "&maxResults=10";

    // query is already URL-encoded by search, so it is appended as is; e.g. "cats & dogs" becomes
    // q=cats+%26+dogs.
    if (query != null) {
      requestUrl = String.format("%s&q=%s", requestUrl, query);
    }
    if (pageToken != null) {
      requestUrl = String.format("%s&pageToken=%s", requestUrl, pageToken);
    }

    Runnable requester = new Runnable() {
      @Override
      public void run() {
        String errorMessage = "IOException";
        try {
          URL url = new URL(DensityUtils.serverUrl(requestUrl));
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();

          // The code is read before the body. A non-200 status makes getInputStream throw
          // IOException, which reaches the outer catch and is reported to the listener.
          final int responseCode = connection.getResponseCode();
          final String response = readStream(connection.getInputStream());
          if (listener != null) {
            try {
              final JSONObject json = new JSONObject(response);
              // The token is updated before dispatch, whatever the status. If a response has no
              // nextPageToken, the previous token is kept.
              if (json.has("nextPageToken")) {
                pageToken = json.getString("nextPageToken");
              }

              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(new Runnable() {
                @Override
                public void run() {
                  // The status is checked on the main thread. A 200 without an items array reports
                  // "There are no items", and any other status passes the raw body to onError.
                  if (responseCode == 200) {
                    try {
                      JSONArray items = json.getJSONArray("items");
                      listener.onSuccess(items);
                    } catch (JSONException e1) {
                      listener.onError("There are no items");
                    }
                  } else {
                    listener.onError(response);
                  }
                }

              });
            } catch (JSONException e1) {
              // Unparseable JSON is reported directly from the worker thread, not through the main
              // looper.
              Log.d("YoutubeAPIClient", "JSONException", e1);
              listener.onError("Could not create the JSON Object");
              return;
            }
          }
        } catch( MalformedURLException e ) {
          // A malformed URL is only logged; the listener is not called.
          errorMessage = "Malformed URL Exception";
          Log.e("YoutubeAPIClient", "URL: " + requestUrl);
          Log.e("YoutubeAPIClient", errorMessage, e);
        } catch( IOException e ) {
          Log.e("YoutubeAPIClient", errorMessage, e);
          if (listener != null) {
            listener.onError(errorMessage);
          }
        }
      }
    };
    new Thread(requester).start();
  }

  public void search(SearchListener listener) {
    request(listener);
  }
  
  /**
   * A null query keeps the previous query and its page; a new query starts on its first page.
   */
  public void search(String query, SearchListener listener) {
    if (query != null) {
      try {
        pageToken = null;
        this.query = URLEncoder.encode(query, "UTF-8");
      } catch( UnsupportedEncodingException e ) {
        e.printStackTrace();
      }
    }
    request(listener);
  }

}
