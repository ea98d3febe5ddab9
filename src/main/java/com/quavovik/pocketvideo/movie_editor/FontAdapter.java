/*
 * Fills a RecyclerView with one row per name from DPTextInfo.getFontNames(), showing the name and
 * a sample text drawn in that font's typeface. The list position is the key for everything: it
 * indexes the names, selects the typeface passed to loadTypeface, and is reported to the
 * OnFontSelectedListener given at construction when a row is tapped, so the order of getFontNames
 * defines the font ids.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPTextInfo;

import java.util.ArrayList;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

    public class FontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public TextView sampleView;

        public FontViewHolder(View itemView) {
            super(itemView);
            // The holder is its own click listener, so each tap reports the position the row is
            // bound to at that moment rather than the one it was created for.
            itemView.setOnClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.title);
            sampleView = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            listener.onFontSelected(pos);
        }
    }

    private ArrayList<String> fontNames;
    private OnFontSelectedListener listener;

    public FontAdapter(OnFontSelectedListener listener) {
        this.listener = listener;
        // The name list is read once here; getItemCount and onBindViewHolder both index into it.
        fontNames = DPTextInfo.getFontNames();
    }

    @Override
    public int getItemCount() {
        return fontNames.size();
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.font_cell, parent, false);

        return new FontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        holder.nameView.setText(fontNames.get(position));
        // The typeface is loaded on every bind using the same index as the name, so the sample
        // always matches the name in the row.
        Typeface typeface = DPTextInfo.loadTypeface(PocketVideoApplication.getContext(), position);
        holder.sampleView.setTypeface(typeface);
    }

    public interface OnFontSelectedListener {
        void onFontSelected(int fontId);
    }

}
