/*
 * Supplies the two pages of the picker, GIFs at position 0 and stickers at 1, and forwards
 * searches to both. Both fragments are created in the constructor with the click listener, so
 * search reaches them even before the ViewPager has asked for a page.
 */
package com.quavovik.pocketvideo.sticker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GiphyPagerAdapter extends FragmentPagerAdapter {

    private GifsFragment gifsFragment;
    private StickersFragment stickersFragment;

    private GifAdapter.OnGifClickListener listener;

    GiphyPagerAdapter(FragmentManager fm, GifAdapter.OnGifClickListener l) {
        super(fm);
        this.listener = l;
        this.gifsFragment = new GifsFragment();
        this.gifsFragment.setListener(listener);
        this.stickersFragment = new StickersFragment();
        this.stickersFragment.setSelectListener(listener);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                // Recreates a page with the listener if its field is null; otherwise the same
                // instance is returned each time.
                if (gifsFragment == null) {
                    gifsFragment = new GifsFragment();
                    if (listener != null) {
                        gifsFragment.setListener(listener);
                    }
                }

                return gifsFragment;
            case 1:
                if (stickersFragment == null) {
                    stickersFragment = new StickersFragment();
                    if (listener != null) {
                        stickersFragment.setSelectListener(listener);
                    }
                }

                return stickersFragment;
        }

        // Positions other than 0 and 1 give null; getCount keeps the ViewPager within those two.
        return null;
    }

    public void search(String term) {
        if (gifsFragment != null) {
            gifsFragment.search(term);
        }
        if (stickersFragment != null) {
            stickersFragment.searchGifs(term);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

}
