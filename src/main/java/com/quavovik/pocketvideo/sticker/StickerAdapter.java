/*
 * Displays a grid of StickerInfo items, each cell showing a thumbnail decoded from app assets and
 * a title, and passes a tapped item to a StickerClickListener. The list starts empty and grows
 * only through addItems, which appends and redraws everything.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
    public StickerClickListener listener;
    private ArrayList<StickerInfo> items;
    private Context context;

    public StickerAdapter(Context context, StickerClickListener listener) {
        this.listener = listener;
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.combo_cell, viewGroup, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        StickerInfo sticker = items.get(position);
        Bitmap bitmap = null;
        // The description field holds the asset path of the thumbnail here, and thumbnailUrl
        // supplies the title text; when description is null, the title stays empty and no image is
        // set.
        String path = sticker.description;
        String title = "";
        if (path != null) {
            title = sticker.thumbnailUrl;
            try {
                // Decoding happens on the main thread each time a cell is bound, with nothing
                // cached between binds.
                bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open(path));
                holder.thumbnail.setImageBitmap(bitmap);
            }
            catch (IOException e) {

            }
        }
        holder.title.setText(title);
    }

    /**
     * Appends rather than replaces, so calling it twice with the same list shows each sticker
     * twice; notifyDataSetChanged redraws every cell.
     */
    public void addItems(List<StickerInfo> stickers) {
        items.addAll(stickers);
        notifyDataSetChanged();
    }

    public interface StickerClickListener {
        public void onStickerClick(StickerInfo sticker);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public TextView title;

        public StickerViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            thumbnail = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Looked up at click time so the item matches the holder's current position.
                int position = getAdapterPosition();
                StickerInfo sticker = items.get(position);
                listener.onStickerClick(sticker);
            }
        }
    }
}
