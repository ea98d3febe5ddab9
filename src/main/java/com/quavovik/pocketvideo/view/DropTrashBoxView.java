/*
 * Shows a trash target during a drag and decides whether a dropped item lands in it. Drag
 * positions arrive through onPositionChanged and are checked against the trash icon's centre in
 * window coordinates. A distance under 50 dp moves the view into DRAG_IN and plays the scale-in
 * animation, and leaving that distance plays scale-out. isInteractive ends the drag: it hides the
 * view and returns true only when the drop was inside the target. onReset shows the view again for
 * the next drag.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.util.DensityUtils;

public class DropTrashBoxView extends LinearLayout implements PanelCallback {
    /**
     * INIT means the drag point is outside the target and DRAG_IN means it is inside; each change
     * plays one animation.
     */
    private enum State {
        INIT,
        DRAG_IN,
    }

    private State state = State.INIT;
    private ImageView trashIcon;
    /**
     * Reused on every position update to avoid allocating a new array per move.
     */
    private int[] iconLocation = new int[2];

    public DropTrashBoxView(Context context) {
        this(context, null);
    }

    public DropTrashBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_trash_box, this);

        trashIcon = (ImageView) findViewById(R.id.trash_icon);
    }

    /**
     * The centre is the icon's top-left corner in window coordinates plus half its size, so the x
     * and y passed in must use window coordinates too.
     */
    private void measureIconCenter(int[] outLocation) {
        trashIcon.getLocationInWindow(outLocation);
        outLocation[0] += trashIcon.getWidth() / 2;
        outLocation[1] += trashIcon.getHeight() / 2;
    }

    private void animateIn() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_trash_in);
        trashIcon.startAnimation(anim);
    }

    private void animateOut() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_trash_out);
        trashIcon.startAnimation(anim);
    }

    /**
     * Waits for the scale-out to finish before hiding, so the whole animation is seen.
     */
    private void hideAfterAnimation() {
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_trash_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        trashIcon.startAnimation(anim);
    }

    @Override
    public void onReset() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onPositionChanged(int x, int y) {
        measureIconCenter(iconLocation);
        int deltaX = iconLocation[0] - x;
        int deltaY = iconLocation[1] - y;
        // Straight-line distance in pixels; for example, deltaX 30 and deltaY 40 give 50 px, which
        // is converted to dp before comparing.
        int distance = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        int distanceDP = DensityUtils.pxToDp(getContext(), distance);
        // The same 50 dp boundary is tested in both directions, but an animation only plays when
        // the state actually changes.
        if (state == State.INIT) {
            if (distanceDP < 50) {
                animateIn();
                state = State.DRAG_IN;
            }
        } else {
            if (distanceDP >= 50) {
                animateOut();
                state = State.INIT;
            }
        }
    }

    /**
     * Called at drop time; it returns true only if the point was inside the target and resets the
     * state to INIT. The view is hidden in both cases.
     */
    @Override
    public boolean isInteractive() {
        boolean ret = false;
        if (state == State.DRAG_IN) {
            hideAfterAnimation();
            state = State.INIT;
            ret = true;
        } else {
            setVisibility(View.GONE);
        }
        return ret;
    }
}
