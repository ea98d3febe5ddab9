/*
 * An ImageView that darkens its image with a color filter while pressed and removes the filter on
 * release.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PushableImageView extends ImageView {
    /**
     * Multiplies each color channel by 0x9f/0xff, about 62%, and adds nothing.
     */
    private ColorFilter pressedFilter = new LightingColorFilter(0xff9f9f9f, 0);

    public PushableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        if(pressed) {
            this.setColorFilter(pressedFilter);
        } else {
            this.clearColorFilter();
        }

        super.setPressed(pressed);
    }
}
