/*
 * An ImageView that draws its image only inside the shape of a mask drawable, while keeping the
 * pressed darkening from its parent. The outer layer draws the mask, and the inner layer uses
 * SRC_ATOP so image pixels land only where the mask has pixels. restoreToCount then merges both
 * layers at once.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quavovik.pocketvideo.R;

public class RoundPushableImageView extends PushableImageView {
    private Paint layerPaint = new Paint();
    private Paint bgPaint;
    private Drawable maskDrawable;
    private Rect bounds;
    private RectF boundsF;

    public RoundPushableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        bgPaint = new Paint();
        maskDrawable = getResources().getDrawable(R.drawable.round_button_mask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.saveLayer(boundsF, bgPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
        // bounds and boundsF are set in onSizeChanged, which has to run before the first draw.
        maskDrawable.setBounds(bounds);
        maskDrawable.draw(canvas);
        canvas.saveLayer(boundsF, layerPaint, 0);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Drawing reads these, so both rectangles are rebuilt together to match the new size.
        bounds = new Rect(0, 0, w, h);
        boundsF = new RectF(bounds);
    }
}
