/*
 * Shows sticker results from GiphyClient in a three-column grid. The adapter is created in
 * onViewCreated. The selection listener may be set before or after that, since it is kept in a
 * field and handed to the adapter whenever one exists. searchGifs passes search results to
 * setGifs, and the first visible state adds trending stickers with addGifs. Both callbacks parse
 * the same JSON shape: each element of data gives a preview URL from images.original and a GIF URL
 * from images.fixed_height_small.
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

public class StickersFragment extends Fragment {

    private GifAdapter          adapter;
    private GiphyClient         gifClient;
    private GifAdapter.OnGifClickListener selectListener;
    /**
     * Set once the trending request has started, not when it succeeds, so a failed request is not
     * made again.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gifs, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new GifAdapter();

        // Applies a listener that was set before the view existed.
        if(selectListener != null) adapter.clickListener = selectListener;

        RecyclerView list = (RecyclerView) view.findViewById(R.id.gifsList);
        list.setHasFixedSize(true);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        list.setAdapter(adapter);
    }

    public void setSelectListener(GifAdapter.OnGifClickListener selectListener) {
        this.selectListener = selectListener;

        if(adapter != null) adapter.clickListener = this.selectListener;
    }

    public void searchGifs(String query){
        // The client is created lazily and shared with the trending request.
        if(gifClient == null) gifClient = new GiphyClient();

        // A search that ends before onViewCreated has no adapter to show in.
        gifClient.searchStickers(query, new GiphyClient.GiphyCallback() {
            @Override
            public void onResponse(int query, String json) {
                ArrayList<GIF> gifs = new ArrayList<>();
                try {
                    JSONObject root = new JSONObject(json);
                    JSONArray data = root.getJSONArray("data");
                    for(int i = 0; i < data.length(); i++){
                        JSONObject item = data.getJSONObject(i);

                        GIF gif = new GIF();
                        gif.setPreviewUrl(item.getJSONObject("images").getJSONObject("original").getString("url"));
                        gif.setGifUrl(item.getJSONObject("images").getJSONObject("fixed_height_small").getString("url"));

                        gifs.add(gif);
                    }
                } catch (JSONException e) {
                    Log.e("StickersFragment", "JSONException", e);
                }

                // Items parsed before a JSON error are still passed to setGifs, so a partial list
                // can be shown.
                if (adapter != null) {
                    adapter.setGifs(gifs);
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // Trending is fetched and appended only the first time the fragment becomes visible.
            if(!loaded){
                loaded = true;
                if(gifClient == null) gifClient = new GiphyClient();

                gifClient.loadTrendingStickers(new GiphyClient.GiphyCallback() {
                    @Override
                    public void onResponse(int query, String json) {
                        JSONObject root = null;
                        try {
                            ArrayList<GIF> gifs = new ArrayList<>();
                            root = new JSONObject(json);
                            JSONArray data = root.getJSONArray("data");
                            for(int i = 0; i < data.length(); i++){
                                JSONObject item = data.getJSONObject(i);

                                GIF gif = new GIF();
                                gif.setPreviewUrl(item.getJSONObject("images").getJSONObject("original").getString("url"));
                                gif.setGifUrl(item.getJSONObject("images").getJSONObject("fixed_height_small").getString("url"));

                                gifs.add(gif);
                            }

                            // Unlike the search path, a JSON error here skips the update, so no
                            // partial list is added.
                            adapter.addGifs(gifs);
                        } catch (JSONException e) {
                            Log.e("StickersFragment", "JSONException", e);
                        }
                    }
                });
            }
        }
    }
}
