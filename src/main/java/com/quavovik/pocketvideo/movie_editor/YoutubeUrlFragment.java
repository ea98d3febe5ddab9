/*
 * Lets the user paste a YouTube link, which goes straight to the host YoutubeImporterActivity for
 * download, or type a search. YoutubeSearchClient returns the search results as JSON, and they are
 * turned into MediaItem rows. Scrolling down to the last row asks the client for the next page.
 * Two flags link the UI to the callbacks: loading blocks a second request until onSuccess or
 * onError, and newSearch makes the next success replace the rows instead of adding to them. The
 * fragment must sit in a YoutubeImporterActivity, since it casts its activity to that type.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.MediaItem;
import com.quavovik.pocketvideo.util.YoutubeSearchClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The YouTube importer's first page: a search field whose results a tap downloads, or a pasted
 * video URL, which is downloaded at once.
 */
public class YoutubeUrlFragment extends Fragment implements YoutubeSearchClient.SearchListener {

    private final YoutubeSearchClient searchClient = new YoutubeSearchClient();
    private YoutubeResultsAdapter adapter;
    /**
     * Set by a typed search and cleared by the success that clears the list.
     */
    private boolean newSearch;
    /**
     * True from each request until its callback arrives.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_url, container, false);

        adapter = new YoutubeResultsAdapter(getActivity());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView results = (RecyclerView) view.findViewById(R.id.results);
        results.setLayoutManager(layoutManager);
        results.setAdapter(adapter);
        results.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The last result in sight asks for the next page of the same search.
                if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    // Set before the request, so scroll events that come while it runs send no
                    // more.
                    loading = true;
                    searchClient.search(YoutubeUrlFragment.this);
                }
            }
        });

        final EditText searchField = (EditText) view.findViewById(R.id.search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key on a hardware keyboard. Returning true consumes
                // the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    // Trimmed so that stray spaces neither break link parsing nor send a blank
                    // search.
                    submit(searchField.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((YoutubeImporterActivity) getActivity()).hideKeyboardAndFinish();
            }
        });
        return view;
    }

    /** A video URL is downloaded; other text is searched for. */
    private void submit(String text) {
        // Link check comes first. Empty text has no host, so it gives null here and is then
        // ignored below.
        String videoId = videoIdOf(text);
        if (videoId != null) {
            ((YoutubeImporterActivity) getActivity()).startDownload(videoId);
        } else if (!text.isEmpty()) {
            // The next success clears the old rows before adding the new ones.
            newSearch = true;
            loading = true;
            searchClient.search(text, this);
        }
    }

    /** The video id of a youtube.com/watch?v=, youtu.be/ or youtube.com/embed/ URL, or null. */
    static String videoIdOf(String text) {
        Uri uri = Uri.parse(text);
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        if (host.endsWith("youtu.be")) {
            return uri.getLastPathSegment();
        }
        if (host.endsWith("youtube.com")) {
            String id = uri.getQueryParameter("v");
            // With no v parameter the last path segment is used, so ".../embed/xyz" gives "xyz". A
            // bare "youtube.com/" gives null and is searched.
            return id != null ? id : uri.getLastPathSegment();
        }
        return null;
    }

    @Override
    public void onSuccess(JSONArray result) {
        loading = false;
        if (newSearch) {
            // Drops the previous search's rows so that only the new one shows.
            adapter.clearItems();
            newSearch = false;
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject item = result.optJSONObject(i);
            JSONObject snippet = item.optJSONObject("snippet");
            MediaItem mediaItem = new MediaItem();
            // The video id is kept in the item's name, and the title in its description.
            mediaItem.setName(item.optJSONObject("id").optString("videoId"));
            mediaItem.setDescription(snippet.optString("title"));
            mediaItem.setAuthor(snippet.optString("channelTitle"));
            mediaItem.setUri(Uri.parse(snippet.optJSONObject("thumbnails").optJSONObject("default").optString("url")));
            items.add(mediaItem);
        }
        adapter.addItems(items);
    }

    @Override
    public void onError(final String message) {
        loading = false;
        // The fragment may be detached when the callback arrives. getActivity is then null and the
        // toast is skipped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is shown on the UI thread, since the callback may come from
                    // another thread.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
