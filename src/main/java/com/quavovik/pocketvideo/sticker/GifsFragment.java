/*
 * Shows a three-column grid of GIF results from GiphyClient: trending GIFs the first time the page
 * becomes visible, a replaced list on search, and appended pages when a searched list is scrolled
 * to the bottom. All three responses are parsed the same way into GIF objects and handed to the
 * adapter, setGifs for a search and addGifs otherwise. The click listener can arrive before the
 * view exists, so it is stored and copied onto the adapter once onViewCreated builds it. The
 * client is created by whichever of search or the first visible load runs first.
 */
package com.quavovik.pocketvideo.sticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.GIF;
import com.quavovik.pocketvideo.util.GiphyClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GifsFragment extends Fragment {

    private GifAdapter adapter;
    /**
     * Set only after trending results parse, so a failed load is tried again the next time the
     * page becomes visible.
     */
    private boolean loaded = false;
    private GiphyClient api;
    private GifAdapter.OnGifClickListener listener;

    private boolean loadingMore = false; //Flag to know that loading more data
    /**
     * Set by search; more results are loaded on scroll only after that.
     */
    private boolean searching = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gifs, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        adapter = new GifAdapter();
        // A listener set through setListener before the view existed is applied here.
        if (listener != null) {
            adapter.clickListener = listener;
        }
        final GridLayoutManager lm = new GridLayoutManager(getActivity(), 3);
        RecyclerView list = view.findViewById(R.id.gifsList);
        list.setHasFixedSize(true);
        list.setLayoutManager(lm);

        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(searching && dy > 0) { //check for scroll down
                    int visibleItemCount = lm.getChildCount();
                    int totalItemCount = lm.getItemCount();
                    int pastVisiblesItems = lm.findFirstVisibleItemPosition();

                    if (!loadingMore) {
                        // Triggers when the last item is on screen, e.g. 12 visible children from
                        // position 18 out of 30 items gives 30 >= 30.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Set before the request so further scroll events do not start another
                            // load until this one is added.
                            loadingMore = true;
                            api.loadMoreGifs(new GiphyClient.GiphyCallback() {
                                @Override
                                public void onResponse(int responseCode, String responseData) {
                                    try {
                                        ArrayList<GIF> results = new ArrayList<>();
                                        JSONObject json = new JSONObject(responseData);
                                        JSONArray data = json.getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject item = data.getJSONObject(i);
                                            GIF gif = new GIF();
                                            // Each item's original image URL becomes the preview
                                            // and its fixed_height_small URL the GIF URL.
                                            gif.setPreviewUrl(item.getJSONObject("images").getJSONObject("original").getString("url"));
                                            gif.setGifUrl(item.getJSONObject("images").getJSONObject("fixed_height_small").getString("url"));
                                            results.add(gif);
                                        }
                                        // Appended to the current results, then the flag is
                                        // cleared so the next bottom scroll can load again.
                                        GifsFragment.this.adapter.addGifs(results);
                                        loadingMore = false;
                                    } catch (JSONException e) {
                                        Log.e("GIFsFragment", "JSONException", e);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

    }

    public void setListener(GifAdapter.OnGifClickListener l) {
        this.listener = l;
        // The adapter exists only after onViewCreated; until then the listener is only stored.
        if (adapter != null) {
            adapter.clickListener = this.listener;
        }
    }

    public void search(String term) {
        searching = true;
        if (api == null) {
            api = new GiphyClient();
        }
        api.searchGifs(term, new GiphyClient.GiphyCallback() {
            @Override
            public void onResponse(int responseCode, String responseData) {
                // Declared outside the try, so on a parse error the items collected before it
                // still replace the list.
                ArrayList<GIF> results = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(responseData);
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        GIF gif = new GIF();
                        gif.setPreviewUrl(item.getJSONObject("images").getJSONObject("original").getString("url"));
                        gif.setGifUrl(item.getJSONObject("images").getJSONObject("fixed_height_small").getString("url"));
                        results.add(gif);
                    }
                } catch (JSONException e) {
                    Log.e("GIFsFragment", "JSONException", e);
                }

                // If no adapter exists yet, the results are dropped.
                if (GifsFragment.this.adapter != null) {
                    // A search replaces the shown list rather than appending.
                    GifsFragment.this.adapter.setGifs(results);
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) { //only load when viewpager is visible
            if (!loaded) {
                if (api == null) {
                    api = new GiphyClient();
                }
                api.loadTrendingGifs(new GiphyClient.GiphyCallback() {
                    @Override
                    public void onResponse(int responseCode, String responseData) {
                        try {
                            ArrayList<GIF> results = new ArrayList<>();
                            JSONObject json = new JSONObject(responseData);
                            JSONArray data = json.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                GIF gif = new GIF();
                                gif.setPreviewUrl(item.getJSONObject("images").getJSONObject("original").getString("url"));
                                gif.setGifUrl(item.getJSONObject("images").getJSONObject("fixed_height_small").getString("url"));
                                results.add(gif);
                            }
                            GifsFragment.this.adapter.addGifs(results);
                            GifsFragment.this.loaded = true;
                        } catch (JSONException e) {
                            Log.e("GIFsFragment", "JSONException", e);
                        }
                    }
                });
            }
        }
    }
}
