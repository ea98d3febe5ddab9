/*
 * Shows AudioItem rows with title and artist and keeps one selected row, marked with a check icon,
 * a pause icon and a light grey background. A click changes the highlight directly on the row
 * views and notifies the OnSongSelectedListener. onBindViewHolder applies the highlight again from
 * selectedPosition, so recycled rows show the right state, and selectedView tracks the view that
 * currently shows it.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.AudioItem;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {
    public class SongViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkIcon;
        private ImageView playIcon;
        private TextView authorView;
        private TextView titleView;

        public SongViewHolder(View itemView) {
            super(itemView);
            checkIcon = (ImageView) itemView.findViewById(R.id.check);
            playIcon = (ImageView) itemView.findViewById(R.id.play);
            titleView = (TextView) itemView.findViewById(R.id.title);
            authorView = (TextView) itemView.findViewById(R.id.author);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // songs is indexed by adapter position; a click on a row that is no longer
                    // bound gives NO_POSITION (-1) and is ignored.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AudioItem item = songs.get(pos);
                    // The previous selection is reset through its row view; onBindViewHolder sets
                    // the highlight of recycled rows from selectedPosition.
                    if (selectedView != null) {
                        selectedView.findViewById(R.id.check).setVisibility(View.GONE);
                        ((ImageView) selectedView.findViewById(R.id.play)).setImageResource(R.drawable.play_cell);
                        selectedView.setBackgroundColor(0xFFFFFFFF);
                    }

                    selectedView = v;
                    selectedPosition = pos;

                    // This holder's icons live inside v, so they can be set directly without a
                    // rebind.
                    checkIcon.setVisibility(View.VISIBLE);
                    playIcon.setImageResource(R.drawable.pause_cell);
                    selectedView.setBackgroundColor(Color.parseColor("#efefef"));

                    if (listener != null) {
                        listener.onSongSelected(item);
                    }
                }
            });
        }
    }

    /**
     * Grows only through addSongs; adapter positions index it.
     */
    private List<AudioItem> songs = new ArrayList<>();
    private OnSongSelectedListener listener;
    /**
     * The row view last drawn as selected; the next click resets it to plain.
     */
    private View selectedView;
    /**
     * NO_POSITION means nothing is selected yet, so no row matches it in onBindViewHolder.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public void setOnSongSelectedListener(OnSongSelectedListener listener) {
        this.listener = listener;
    }

    public void addSongs(List<AudioItem> songs) {
        this.songs.addAll(songs);
        // Every row is rebound, so highlights are drawn again from selectedPosition.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yml_song_list, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        AudioItem songInfo = songs.get(position);
        holder.titleView.setText(songInfo.getTitle());
        holder.authorView.setText(songInfo.getArtist());
        // The highlight follows the selected song, not the row view, which is recycled.
        boolean selected = position == selectedPosition;
        holder.checkIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.playIcon.setImageResource(selected ? R.drawable.pause_cell : R.drawable.play_cell);
        holder.itemView.setBackgroundColor(selected ? Color.parseColor("#efefef") : 0xFFFFFFFF);
        if (selected) {
            // The pointer moves to whichever view now shows the selection, so the next click
            // clears that view and not a recycled one.
            selectedView = holder.itemView;
        }
    }

    public interface OnSongSelectedListener {
        void onSongSelected(AudioItem songInfo);
    }
}
