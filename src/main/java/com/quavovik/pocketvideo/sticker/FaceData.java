/*
 * Holds one tracked face's bounds and tracker type. It turns them into a transform that scales by
 * the face width (reduced to 80% for OpenCV) and moves to the face centre plus a caller offset.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.RectF;

import jp.narr.gpuimage.geom.Matrix4f;

public class FaceData {
    public enum FaceTrackingType { Native, OpenCV }

    private RectF bounds;
    private FaceTrackingType trackingType;

    private float getCenterX() {
        return bounds.centerX();
    }

    public float getCenterYOffset() {
        // Adds a fixed 0.05 to the vertical centre, in the same units as the bounds.
        return bounds.centerY() + 0.05f;
    }

    /**
     * Resets the matrix, scales it uniformly by the face width, then translates it to the face
     * centre plus (x, y).
     */
    public void applyTransform(Matrix4f matrix4f, float x, float y) {
        float x0 = getCenterX() + x;
        float y0 = getCenterYOffset() + y;

        float s = getScaledWidth();
        matrix4f.setIdentity();
        matrix4f.scale(s, s, s);
        matrix4f.translate(x0, y0, 0);
    }

    public float getScaledWidth() {
        float width = bounds.width();
        if (trackingType == FaceTrackingType.OpenCV) {              // for OpenCV, just adjust a little bit
            return width * 0.8f;
        }
        return width;
    }
}
