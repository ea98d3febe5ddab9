/*
 * Exercises GiphyClient, YoutubeSearchClient and YoutubeDownloader against the servers
 * StandIns.start() brings up, asserting on page sizes, pagination and the downloaded file.
 * Callbacks arrive asynchronously, so each request collects its results in a list and
 * TestSupport.waitFor polls until one has arrived before anything is checked. The Giphy test
 * relies on the client remembering its last search, so loadMoreGifs continues it. The YouTube test
 * relies on search(listener) with no query paging on from its previous call.
 */
package com.quavovik.pocketvideo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovik.pocketvideo.AppTestCase;
import com.quavovik.pocketvideo.StandIns;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.model.ProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ServerClientsTest extends AppTestCase {

    @Before
    public void startServers() throws Exception {
        StandIns.start();
    }

    /**
     * Takes a method reference or lambda that issues one request with the given callback; only the
     * first response body is parsed, and the status code is ignored.
     */
    private static JSONObject call(java.util.function.Consumer<GiphyClient.GiphyCallback> request) throws Exception {
        List<String> responses = new ArrayList<>();
        request.accept((code, response) -> responses.add(response));
        TestSupport.waitFor(() -> !responses.isEmpty());
        return new JSONObject(responses.get(0));
    }

    @Test
    public void giphyTrendingSearchAndTheNextPage() throws Exception {
        GiphyClient client = new GiphyClient();
        JSONObject trending = call(client::loadTrendingGifs);
        // Trending returns a full page of 25.
        assertEquals(25, trending.getJSONArray("data").length());

        JSONObject search = call(callback -> client.searchGifs("cat", callback));
        // The cat search reports 8 results in all, and the first title contains the query.
        assertEquals(8, search.getJSONObject("pagination").getInt("total_count"));
        assertTrue(search.getJSONArray("data").getJSONObject(0).getString("title").contains("cat"));

        JSONObject fun = call(callback -> client.searchGifs("fun", callback));
        assertEquals(25, fun.getJSONArray("data").length());
        // the next page of this search starts after the 25 of it already fetched, whatever
        // trending list was loaded between
        call(client::loadTrendingGifs);
        // More results continue the fun search at offset 25 and return the 7 left, so that query
        // has 32 results; the trending load in between must not reset the paging.
        JSONObject more = call(client::loadMoreGifs);
        assertEquals(25, more.getJSONObject("pagination").getInt("offset"));
        assertEquals(7, more.getJSONArray("data").length());

        JSONObject stickers = call(callback -> client.searchStickers("party", callback));
        // A sticker search returns its own list of 8, separate from the GIF searches above.
        assertEquals(8, stickers.getJSONArray("data").length());
    }

    @Test
    public void youtubeSearchPagesAndDownloadsAVideo() throws Exception {
        YoutubeSearchClient search = new YoutubeSearchClient();
        List<JSONArray> pages = new ArrayList<>();
        YoutubeSearchClient.SearchListener listener = new YoutubeSearchClient.SearchListener() {
            @Override
            public void onSuccess(JSONArray result) {
                pages.add(result);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        };
        // With no query, the first call returns 10 results and the second returns the remaining 2,
        // continuing where the first stopped.
        search.search(listener);
        TestSupport.waitFor(() -> pages.size() == 1);
        assertEquals(10, pages.get(0).length());
        search.search(listener);
        TestSupport.waitFor(() -> pages.size() == 2);
        assertEquals(2, pages.get(1).length());
        // A query starts a fresh result list; its single result is titled City walk, and its
        // videoId is what gets downloaded.
        search.search("city walk", listener);
        TestSupport.waitFor(() -> pages.size() == 3);
        assertEquals(1, pages.get(2).length());
        assertEquals("City walk", pages.get(2).getJSONObject(0).getJSONObject("snippet").getString("title"));

        ProjectManager.getInstance().createProject();
        List<String> done = new ArrayList<>();
        new YoutubeDownloader(new YoutubeDownloader.DownloadListener() {
            @Override
            public void onComplete(String path) {
                done.add(path);
            }

            @Override
            public void onError(String message) {
                // Errors are recorded as text rather than thrown, so a failed download shows its
                // message in the isFile assertion below.
                done.add("error: " + message);
            }

            @Override
            public void onProgress(int percent) {
            }
        }).downloadMediumQuality(pages.get(2).getJSONObject(0).getJSONObject("id").getString("videoId"));
        TestSupport.waitFor(() -> !done.isEmpty());
        File video = new File(done.get(0));
        assertTrue(done.get(0), video.isFile());
        // The saved file must have the same length as video-b.mp4 in the media folder.
        assertEquals(new File("stubs/standins/media/video-b.mp4").length(), video.length());
    }
}
