/*
 * Lists the preset filter names in display order and builds a new GPUImage filter for a chosen id,
 * where the id is simply the list position. It also loads the watermark bitmap from the app's
 * assets on first request and keeps it. It is a process-wide singleton: init must run with a
 * Context before getInstance, which returns null until then. A later init replaces the instance
 * and drops the cached watermark.
 */
package com.quavovik.pocketvideo.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavovik.pocketvideo.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import jp.narr.gpuimage.filter.GPUImageFilter;

/**
 * The preset filters in list order (a filter's id is its position) and the watermark drawn over
 * the movie.
 */
public class FilterManager {
    private static final String[] FILTER_NAMES = {"Normal", "Tone Curve", "Tilt Shift", "Soft Focus"};
    private static final String WATERMARK_ASSET = "watermark.png";

    private static FilterManager instance;

    private final Context context;
    private Bitmap watermark;

    private FilterManager(Context context) {
        // Holds the application context rather than the one passed in, so the singleton keeps no
        // Activity alive.
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new FilterManager(context);
    }

    public static FilterManager getInstance() {
        return instance;
    }

    public int getFilterCount() {
        return FILTER_NAMES.length;
    }

    public String getFilterName(int position) {
        // Positions outside 0..3 throw ArrayIndexOutOfBoundsException.
        return FILTER_NAMES[position];
    }

    public int getFilterId(int position) {
        return position;
    }

    /** A new filter chain for the id, so that each scene can hold its own. */
    public GPUImageFilter createFilter(int id) {
        // Ids 1 to 3 pick a filter group. Id 0 and any other value, negative or too large, fall
        // through to SingleFilterGroup.
        switch (id) {
            case 1:
                return new ToneCurveFilterGroup();
            case 2:
                return new TiltShiftFilterGroup();
            case 3:
                return new BlurGroupFilter();
            default:
                return new SingleFilterGroup();
        }
    }

    /**
     * Synchronized so that two threads asking at once decode the asset only once. If the read
     * fails or decoding yields null, null is returned, and the next call tries again.
     */
    public synchronized Bitmap getWatermark() {
        if (watermark == null) {
            try (InputStream in = context.getAssets().open(WATERMARK_ASSET)) {
                watermark = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Logger.errorWithThrowable(this, "can't read the watermark", e);
            }
        }
        return watermark;
    }
}
