/*
 * Fills a RecyclerView with one cell per preset filter and passes the position of a tapped cell to
 * the listener. Every cell shows the same scene thumbnail; only the name changes. The cell count
 * and names come from the FilterManager singleton, so FilterManager.init must have run before the
 * list is bound.
 */
package com.quavovik.pocketvideo.filter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;

/**
 * The scene editor's filter list: one cell per filter with the scene's thumbnail and the filter's
 * name.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    public interface OnFilterSelectedListener {
        void onFilterSelected(int position);
    }

    private final Bitmap thumbnail;
    private final OnFilterSelectedListener listener;

    public FilterAdapter(Bitmap thumbnail, OnFilterSelectedListener listener) {
        this.thumbnail = thumbnail;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return FilterManager.getInstance().getFilterCount();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_cell, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        // The one bitmap given to the constructor goes into every cell.
        holder.thumbnail.setImageBitmap(thumbnail);
        holder.name.setText(FilterManager.getInstance().getFilterName(position));
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;

        FilterViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            name = (TextView) view.findViewById(R.id.name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position goes to the listener as it stands. FilterManager.getFilterId
                    // maps it to the same number as the filter id. While the holder is being
                    // removed or laid out, getAdapterPosition can return RecyclerView.NO_POSITION
                    // (-1).
                    listener.onFilterSelected(getAdapterPosition());
                }
            });
        }
    }
}
