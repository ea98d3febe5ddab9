/*
 * Picks a camera preview size from a Camera.Parameters object at construction time. The supported
 * sizes are sorted smallest first and narrowed to roughly 16:9 ones. They are then scanned for the
 * first size at least 1280x720, falling back to the largest smaller size. The result, possibly
 * null, is read through getPreviewSize.
 */
package com.quavovik.pocketvideo.camera;

import com.quavovik.pocketvideo.util.Logger;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreviewSizeSelector {

    private Camera.Size previewSize;

    /**
     * Orders sizes ascending by width plus height rather than true area; 960x720 (1680) sorts
     * before 1280x720 (2000).
     */
    private class SizeComparator implements Comparator {

        public int compareSizes( Camera.Size lhs, Camera.Size rhs ) {
            final int areaL = lhs.width + lhs.height;
            final int areaR = rhs.width + rhs.height;
            return areaL - areaR;
        }

        @Override
        public int compare( Object lhs, Object rhs ) {
            return compareSizes( (Camera.Size)lhs, (Camera.Size)rhs );
        }
    }

    public PreviewSizeSelector(Camera.Parameters param) {
        super();
        Logger.info(this, "("+param+")" );
        List<Camera.Size> list = param.getSupportedPreviewSizes();

        // Sorts the list returned by the parameters in place; choosePreviewSize relies on this
        // ascending order.
        Collections.sort(list, new SizeComparator());

        choosePreviewSize(list);
    }

    private List<Camera.Size> filterByAspectRatio(List<Camera.Size> list)
    {
        List<Camera.Size> filtered = new ArrayList<>();

        float targetRatio = 16f / 9f;

        for (Camera.Size size: list) {
            // Scales height/width by 16/9 and rounds to twentieths, so sizes within about 2.5% of
            // 16:9 give 20. 1280x720 gives exactly 20 and 854x480 rounds to 20, while 640x480
            // gives 27 and is dropped.
            long r = Math.round(targetRatio * ((float) size.height / size.width) * 20);
            if (r != 20) continue ;

            filtered.add(size);
        }

        return filtered;
    }

    private void logSizes(List<Camera.Size> list, String label)
    {
        Logger.debug(this, "camera size dump: " + label);

        for (Camera.Size size: list) {
            Logger.debug(this, "size w="+size.width+" h=" + size.height + " ratio="+ ((float)size.width / size.height));
        }

    }

    private void choosePreviewSize(List<Camera.Size> list) {

        list = filterByAspectRatio(list);

        logSizes(list, "preview");

        // try to find the smallest one suitable
        previewSize = null;

        // Sizes below 720p in both dimensions keep overwriting the choice, so the largest of them
        // survives; the first one reaching 1280x720 in both wins and stops the scan. Sizes large
        // in only one dimension are skipped. For 640x360, 854x480, 1280x720, 1920x1080 the result
        // is 1280x720.
        for (Camera.Size size: list) {

            if (size.height < 720 && size.width < 1280) {
                previewSize = size;
                continue ;
            }

            if (size.height >= 720 && size.width >= 1280) {
                previewSize = size;
                break;
            }

        }

        // When nothing qualified the choice stays null and only the log line is skipped.
        if ( previewSize == null) {
            return;
        }

        Logger.debug(this, "camera preview size decided: w="+ previewSize.width + " h=" + previewSize.height);
    }

    /**
     * May return null when no supported size qualified in choosePreviewSize.
     */
    public Camera.Size getPreviewSize()
    {
        return previewSize;
    }
}
