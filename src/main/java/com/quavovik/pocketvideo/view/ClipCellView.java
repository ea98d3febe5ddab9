/*
 * A thumbnail cell that shows either an add-clip button or a scene thumbnail, with an optional
 * blinking border used as a highlight. The child views are inflated once, in the constructors, and
 * looked up by id. resetToAddClip and setAsClipButton toggle between the two states, and
 * setHighlight reads the current state to decide whether the border blinks. The blinking flag
 * records whether the animation was started, so stopping is skipped when nothing runs.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPMovieScene;

/**
 * Layout for cell showing movie thumbnail.
 */
public class ClipCellView extends RelativeLayout {
    private RelativeLayout addClipButton;
    private RelativeLayout clipPlaceholder;
    private ImageView thumbnail;
    private View background;
    private RelativeLayout blinkingBorder;
    /**
     * Set only by startBlinking and cleared by stopBlinking, so repeated stops do no work.
     */
    private boolean blinking;
    private Animation blinkAnimation;


    public ClipCellView(Context context) {
        super(context);
        initViews();
    }

    public ClipCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflating with this as root attaches the layout's children directly to this cell, so the
        // findViewById calls below search them.
        inflate(this.getContext(), R.layout.clip_cell, this);

        addClipButton = (RelativeLayout) findViewById(R.id.add_clip);
        clipPlaceholder = (RelativeLayout) findViewById(R.id.clip_placeholder);
        blinkingBorder = (RelativeLayout) findViewById(R.id.blinking_border);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        background = findViewById(R.id.bg);

        blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blinking);
    }

    private void startBlinking() {
        // The flag is set even when already blinking, so restarting the animation simply replays
        // it.
        blinkingBorder.startAnimation(blinkAnimation);
        blinking = true;
    }

    private void stopBlinking() {
        if (!blinking) {
            return;
        }

        blinkingBorder.clearAnimation();

        // View.animate() exists only from API 14, so older devices only clear the view animation.
        if (Build.VERSION.SDK_INT >= 14) {
            blinkingBorder.animate().cancel();
        }

        blinking = false;
    }

    public void setClickListeners(View.OnClickListener addListener,
                                  View.OnClickListener thumbnailListener,
                                  View.OnClickListener backgroundListener) {
        addClipButton.setOnClickListener(addListener);
        thumbnail.setOnClickListener(thumbnailListener);
        background.setOnClickListener(backgroundListener);
    }

    public boolean isAddClipVisible() {
        return addClipButton.getVisibility() == View.VISIBLE;
    }

    public void resetToAddClip() {
        addClipButton.setVisibility(View.VISIBLE);
        clipPlaceholder.setVisibility(View.GONE);
        // Dropping the bitmap releases the cell's reference to the previous scene's thumbnail.
        thumbnail.setImageBitmap(null);
    }

    public void setAsClipButton(DPMovieScene scene) {
        addClipButton.setVisibility(View.GONE);
        clipPlaceholder.setVisibility(View.VISIBLE);
        // Shows whatever bitmap the scene returns; the add-clip button is hidden so
        // isAddClipVisible becomes false.
        thumbnail.setImageBitmap(scene.getThumbnail());
    }

    public void setHighlight(boolean highlight) {
        if (highlight) {
            blinkingBorder.setVisibility(View.VISIBLE);

            // The border blinks only in the add-clip state. A clip cell shows a steady border and
            // any earlier blinking is stopped.
            if (isAddClipVisible()) {
                startBlinking();
            } else {
                stopBlinking();
            }
        } else {
            stopBlinking();
            // Blinking is stopped before hiding, so the border is never left animating while
            // invisible.
            blinkingBorder.setVisibility(View.GONE);
        }
    }
}
