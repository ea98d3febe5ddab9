package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical list whose children can be dragged by a handle to a new place; each time a dragged
 * child passes a neighbour the two swap places and the swap listener is told.
 */
public class DragLinearLayout extends LinearLayout {

    public interface ViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private static final float SCROLL_EDGE = 0.1f;

    private ViewSwapListener swapListener;
    private ScrollView containerScrollView;
    private View draggedView;
    private float lastY;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    public void setOnViewSwapListener(ViewSwapListener listener) {
        swapListener = listener;
    }

    /** Adds child at the end; touching dragHandle drags it. */
    public void addDragView(final View child, View dragHandle) {
        addView(child);
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onHandleTouch(child, event);
            }
        });
    }

    @Override
    public void removeAllViews() {
        draggedView = null;
        super.removeAllViews();
    }

    private boolean onHandleTouch(View child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedView = child;
                lastY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedView != child) {
                    return false;
                }
                child.setTranslationY(child.getTranslationY() + event.getRawY() - lastY);
                lastY = event.getRawY();
                swapPastNeighbours(child);
                scrollContainer(child);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                child.setTranslationY(0);
                draggedView = null;
                return true;
        }
        return false;
    }

    /** Swaps the dragged child with the neighbour whose middle it has passed. */
    private void swapPastNeighbours(View child) {
        int position = indexOfChild(child);
        float middle = child.getTop() + child.getTranslationY() + child.getHeight() / 2f;
        int target = -1;
        if (position > 0 && middle < getChildAt(position - 1).getBottom() - getChildAt(position - 1).getHeight() / 2f) {
            target = position - 1;
        } else if (position < getChildCount() - 1 && middle > getChildAt(position + 1).getTop() + getChildAt(position + 1).getHeight() / 2f) {
            target = position + 1;
        }
        if (target < 0) {
            return;
        }
        View neighbour = getChildAt(target);
        float shift = target < position ? neighbour.getHeight() : -neighbour.getHeight();
        removeViewAt(position);
        addView(child, target);
        child.setTranslationY(child.getTranslationY() - shift);
        if (swapListener != null) {
            swapListener.onSwap(child, position, neighbour, target);
        }
    }

    /** Near the top or bottom of the enclosing scroll view, scrolls it on. */
    private void scrollContainer(View child) {
        if (containerScrollView == null) {
            return;
        }
        int height = containerScrollView.getHeight();
        float y = child.getTop() + child.getTranslationY() - containerScrollView.getScrollY();
        if (y < height * SCROLL_EDGE) {
            containerScrollView.smoothScrollBy(0, -child.getHeight() / 4);
        } else if (y + child.getHeight() > height * (1 - SCROLL_EDGE)) {
            containerScrollView.smoothScrollBy(0, child.getHeight() / 4);
        }
    }
}
