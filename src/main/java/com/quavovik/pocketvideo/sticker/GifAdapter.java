/*
 * Shows GIF results in a RecyclerView, with each cell loading its GIF URL through Fresco and
 * playing the animation automatically. A tap looks up the GIF at the holder's adapter position and
 * passes it to clickListener when one is set. setGifs replaces the list and addGifs appends to it;
 * both then refresh the whole list.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.GIF;

import java.util.ArrayList;
import java.util.List;

public class GifAdapter extends RecyclerView.Adapter {
    private List<GIF> gifs;
    public OnGifClickListener clickListener;

    public interface OnGifClickListener {
        void onGifClick(GIF gif);
    }

    public class GifViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView gifView;

        public GifViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            gifView = (SimpleDraweeView) itemView.findViewById(R.id.gif_container);
        }

        @Override
        public void onClick(View v) {
            if(clickListener != null){
                int position = getAdapterPosition();
                GIF gif = gifs.get(position);
                clickListener.onGifClick(gif);
            }
        }
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    public GifViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.gif_cell, parent, false);

        // Return a new holder instance
        return new GifViewHolder(view);
    }

    public GifAdapter() {
        this.gifs = new ArrayList<GIF>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((GifViewHolder) holder, position);
    }

    public void bindViewHolder(GifViewHolder holder, int position) {
        // Progressive rendering and local thumbnail previews are allowed. FULL_FETCH as the lowest
        // permitted level lets the request reach the network when the caches miss.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(gifs.get(position).getGifUrl()))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build();
        // Passing the recycled cell's old controller lets Fresco reuse it instead of building a
        // fresh one.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(holder.gifView.getController())
                .build();

        holder.gifView.setController(controller);
    }

    /**
     * Appends results in order; notifyDataSetChanged rebinds every visible cell, not only the new
     * ones.
     */
    public void addGifs(List<GIF> results) {
        for (GIF result : results) {
            this.gifs.add(result);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Copies the results into the adapter's own list, so later changes to the passed list do not
     * reach the adapter.
     */
    public void setGifs(List<GIF> results) {
        this.gifs.clear();
        for (GIF result : results) {
            this.gifs.add(result);
        }
        notifyDataSetChanged();
    }
}
