/*
 * Loads sticker categories from the bundled textcategory.json asset and shows each one as an icon
 * with a localized label in a RecyclerView. The constructor parses the asset, puts every icon and
 * folder path under the "000textcategory/" asset folder, then reports the finished list to the
 * CategoryListener. Binding decodes the icon from assets and picks the label from the default
 * locale. A tap reports the row position and the category id back through the same listener.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavovik.pocketvideo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private List<StickerCategory> categories;
    private Context context;
    private CategoryListener listener;

    /**
     * Reading and parsing run on the calling thread, so onCategoriesLoaded fires before the
     * constructor returns and the listener must already be able to handle it. If the asset cannot
     * be read, the list stays empty and the listener is not called.
     */
    public CategoryAdapter(Context context, CategoryListener l) {
        this.context = context;
        listener = l;
        categories = new ArrayList<>();

        AssetManager assets = context.getResources().getAssets();
        String jsonStr = null;
        try {
            InputStream input = assets.open("textcategory.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are joined without separators, which is harmless for JSON because newlines
            // there are only whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            jsonStr = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (jsonStr == null) {
            return;
        }

        try {
            JSONArray categoryJson = new JSONArray(jsonStr);
            for (int i= 0; i < categoryJson.length(); i++) {
                JSONObject obj = categoryJson.getJSONObject(i);
                StickerCategory category = new Gson().fromJson(obj.toString(), StickerCategory.class);
                // Prefixing here lets later asset opens, such as the one in onBindViewHolder, use
                // the path as it is; a JSON iconPath of "a.png" becomes "000textcategory/a.png".
                category.iconPath = "000textcategory/" + category.iconPath;
                category.folderPath = "000textcategory/" + category.folderPath;
                categories.add(category);
            }
            // A JSONException partway through keeps the categories already added but skips both
            // the refresh and the listener call.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCategoriesLoaded(categories);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_cell, viewGroup, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder viewHolder, int i) {
        StickerCategory category = categories.get(i);
        if (category != null) {
            String path = category.iconPath;
            Bitmap bitmap = null;
            try {
                // The asset is opened and decoded on the main thread during binding; on
                // IOException the icon is left as it was.
                bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open(path));
                viewHolder.icon.setImageBitmap(bitmap);
            }
            catch (IOException e) {

            }
            // Takes the first two characters of the default locale string, so "ja_JP" gives "ja";
            // any language other than the four listed falls back to category.name.
            String loc = Locale.getDefault().toString().substring(0, 2);
            String label = category.name;
            if (loc.equals("ja")) { label = category.nameJa;}
            else if (loc.equals("es")) {label = category.nameEs;}
            else if (loc.equals("th")) {label = category.nameTh;}
            else if (loc.equals("zh")) {label = category.nameZh;}

            viewHolder.label.setText(label);
        }
        else {
            // Fallback for a null list entry, shown with a built-in icon and label instead of
            // asset data.
            viewHolder.icon.setImageResource(R.drawable.simple_icon);
            viewHolder.label.setText(R.string.simpletext);
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;

        public CategoryViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it matches the current list even
                    // after the holder has been rebound.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        StickerCategory category = categories.get(position);
                        if (category == null) {
                            listener.onCategoryClick(position, null);
                            return;
                        }
                        listener.onCategoryClick(position, category.id);
                    }
                }
            });
            icon = (ImageView) v.findViewById(R.id.icon);
            label = (TextView) v.findViewById(R.id.title);
        }
    }

    public interface CategoryListener {
        public void onCategoriesLoaded(List<StickerCategory> categories);
        public void onCategoryClick(int position, String id);
    }
}
