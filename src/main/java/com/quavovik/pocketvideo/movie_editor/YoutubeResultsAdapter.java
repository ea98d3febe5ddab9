/*
 * Shows search results as cells with a poster image and two text lines, and turns a tap on a cell
 * into a download request to the hosting YoutubeImporterActivity, using the item's name. Results
 * build up through addItems, which notifies the RecyclerView; clearItems empties the list without
 * notifying, so the cells change on the next notify.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.MediaItem;

import java.util.ArrayList;

public class YoutubeResultsAdapter extends RecyclerView.Adapter {
    private ArrayList<MediaItem> items;
    private Context context;

    public YoutubeResultsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCell(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createCell, so the cast to YoutubeViewHolder holds.
        bindCell((YoutubeResultsAdapter.YoutubeViewHolder) holder, position);
    }

    /**
     * No notify here; the next addItems call refreshes the display.
     */
    public void clearItems() {
        items.clear();
    }

    public YoutubeViewHolder createCell(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View rootView = li.inflate(R.layout.youtube_cell, parent, false);
        return new YoutubeViewHolder(rootView);
    }

    public void bindCell(YoutubeViewHolder viewHolder, int position) {
        MediaItem mediaItem = items.get(position);
        viewHolder.setPoster(mediaItem.getUri());

        // The title view shows the item's description and the description view shows its author.
        viewHolder.setTitle(mediaItem.getDescription());
        viewHolder.setDescription(mediaItem.getAuthor());
    }

    /**
     * Items are appended after any existing ones, then the whole list is redrawn.
     */
    public void addItems(ArrayList<MediaItem> mediaItems) {
        for (MediaItem item : mediaItems) {
            items.add(item);
        }
        notifyDataSetChanged();
    }

    public class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView poster;
        private TextView title;
        private TextView description;

        public YoutubeViewHolder(View root) {
            super(root);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a recycled holder still resolves the
                    // item it shows now.
                    final MediaItem item = items.get(YoutubeViewHolder.this.getAdapterPosition());
                    // The download starts only when the adapter's context is a
                    // YoutubeImporterActivity; otherwise the tap does nothing.
                    if (context instanceof YoutubeImporterActivity) {
                        ((YoutubeImporterActivity) context).startDownload(item.getName());
                    }
                }
            });

            poster = (SimpleDraweeView) root.findViewById(R.id.poster);
            title = (TextView) root.findViewById(R.id.title);
            description = (TextView) root.findViewById(R.id.description);
        }

        public void setPoster(Uri uri) {
            poster.setImageURI(uri);
        }

        public void setTitle(String str) {
            title.setText(str);
        }

        public void setDescription(String str) {
            description.setText(str);
        }
    }
}
