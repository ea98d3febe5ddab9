/*
 * Shows one sticker category as a three-column grid, or the font list for the "Simple" category.
 * newInstance stores the category number, the name and a simple flag in the arguments. onCreate
 * reads them and builds either a FontAdapter around the editor listener or a StickerAdapter filled
 * from the textsticker.json asset and filtered by category number. onCreateView then attaches
 * whichever adapter was built. A tapped sticker is logged with its category name and forwarded to
 * the StickerSelectListener.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.quavovik.pocketvideo.movie_editor.FontAdapter;
import com.quavovik.pocketvideo.util.Analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerFragment extends Fragment implements StickerAdapter.StickerClickListener {
    private StickerAdapter stickerAdapter;
    private FontAdapter simpleAdapter;
    private FontAdapter.OnFontSelectedListener editorListener;
    private StickerSelectListener selectListener;

    /**
     * A null category means the "Simple" tab: number 0, name "Simple" and simple set to true. A
     * category whose number is null also gets number 0 but keeps simple false.
     */
    public static StickerFragment newInstance(StickerCategory category) {
        Bundle args = new Bundle();
        boolean isSimple = false;
        if (category == null) {
            args.putInt("number", 0);
            args.putString("category", "Simple");
            isSimple = true;
        }
        else {
            if (category.number != null) {
                args.putInt("number", category.number);
            }
            else {
                args.putInt("number", 0);
            }
            args.putString("category", category.name);
        }
        args.putBoolean("simple", isSimple);
        StickerFragment fragment = new StickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Relies on onCreate having already built the adapter, and the fragment lifecycle runs
        // onCreate before onCreateView.
        View view = inflater.inflate(com.quavovik.pocketvideo.R.layout.fragment_gifslist, container, false);
        RecyclerView rView = (RecyclerView) view.findViewById(com.quavovik.pocketvideo.R.id.gifsList);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        if (stickerAdapter != null) {
            rView.setAdapter(stickerAdapter);
        }
        else if (simpleAdapter != null) {
            rView.setAdapter(simpleAdapter);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle b = getArguments();
        int number = b.getInt("number");
        boolean isSimple = b.getBoolean("simple");
        if (isSimple) {
            // editorListener is captured at this point, so setEditorListener has to be called
            // before the fragment is created, as StickerPagerAdapter does right after newInstance.
            simpleAdapter = new FontAdapter(editorListener);
            return;
        }
        stickerAdapter = new StickerAdapter(getContext(), this);
        String jsonStr = null;
        AssetManager assets = getContext().getResources().getAssets();
        try {
            InputStream input = assets.open("textsticker.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder sb = new StringBuilder();
            String line = null;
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

         List<StickerInfo> items = new ArrayList<>();
        try {
            JSONArray stickerJson = new JSONArray(jsonStr);
            for (int i= 0; i < stickerJson.length(); i++) {
                JSONObject obj = stickerJson.getJSONObject(i);
                StickerInfo sticker = new Gson().fromJson(obj.toString(), StickerInfo.class);
                // The width field serves as the category key: only stickers whose width equals the
                // argument number are kept, so number 3 keeps the entries with width 3.
                if (sticker.width.intValue() != number) { continue;}
                // Paths are prefixed only when present and non-empty, so an empty value is not
                // turned into a bare folder name.
                if (sticker.description != null && !sticker.description.isEmpty()) {
                    sticker.description = "000textthumbnail/" + sticker.description;
                }
                if (sticker.type != null && !sticker.type.isEmpty()) {
                    sticker.type = "000textsticker/" + sticker.type;
                }
                // These nested JSON objects are copied as JSONObject values rather than through
                // Gson: textMotion to rawJson, geometry to extras, insets to settings and motion
                // to properties.
                if (obj.has("textMotion")) {
                    sticker.rawJson = obj.getJSONObject("textMotion");
                }
                if (obj.has("geometry")) {
                    sticker.extras = obj.getJSONObject("geometry");
                }
                if (obj.has("insets")) {
                    sticker.settings = obj.getJSONObject("insets");
                }
                if (obj.has("motion")) {
                    sticker.properties = obj.getJSONObject("motion");
                }
                if (obj.has("noLoop")) {
                    // Only a value of 1 sets enabled; any other integer clears it, and a missing
                    // key leaves whatever Gson produced.
                    sticker.enabled = obj.getInt("noLoop") == 1;
                }
                items.add(sticker);
            }
            stickerAdapter.addItems(items);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEditorListener(FontAdapter.OnFontSelectedListener l) {
        editorListener = l;
    }

    @Override
    public void onStickerClick(StickerInfo sticker) {
        Bundle b = getArguments();
        // Every fragment built through newInstance has this key, so each tap logs the category
        // name before it is forwarded.
        if (b.containsKey("category")) {
            String category = b.getString("category");
            Analytics.getInstance().logTextWidgetCategory(category);
        }
        // Without a select listener, the tap is only logged.
        if (selectListener != null) {
            selectListener.onStickerClick(sticker);
        }
    }

    public void setSelectListener(StickerSelectListener l) {
        selectListener = l;
    }
}
