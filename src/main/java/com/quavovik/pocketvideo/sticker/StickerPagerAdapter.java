/*
 * Supplies one StickerFragment per sticker category to a view pager, plus a final "Simple" page
 * represented by a null entry in the list. Real categories get the sticker select listener, while
 * the null page gets the font editor listener.
 */
package com.quavovik.pocketvideo.sticker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.quavovik.pocketvideo.movie_editor.FontAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickerPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private ArrayList<StickerCategory> categories;
    private StickerSelectListener selectListener;
    private FontAdapter.OnFontSelectedListener editorListener;

    public StickerPagerAdapter(FragmentManager fm, StickerSelectListener l, FontAdapter.OnFontSelectedListener l2) {
        super(fm);
        selectListener = l;
        editorListener = l2;
        categories = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        StickerCategory category = categories.get(position);
        StickerFragment fragment = StickerFragment.newInstance(category);
        // Listeners are set right after newInstance and before the pager attaches the fragment,
        // and StickerFragment.onCreate needs the editor listener by then.
        if (category != null) {
            fragment.setSelectListener(selectListener);
        }
        else {
            fragment.setEditorListener(editorListener);
        }
        return fragment;
    }

    public void addCategories(List<StickerCategory> items) {
        categories.addAll(items);
        // Each call appends one null.
        categories.add(null); // For "Simple" category
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }
}
