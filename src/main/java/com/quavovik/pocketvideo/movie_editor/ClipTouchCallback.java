/*
 * Drives long-press horizontal dragging of clips in a RecyclerView and shows the dragged cell in a
 * floating overlay. handleTouch must receive every touch event, so that the latest coordinates are
 * known when onSelectedChanged starts a drag. Starting a drag hides the cell, attaches the overlay
 * at that point and resets the drag target, and setDragTarget must have been called beforehand.
 * During the drag, each touch moves the overlay and reports its center to the target. clearView
 * ends the drag and removes the clip through the list listener if the target is interactive at
 * that moment, while onMove forwards reordering to the same listener.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;

import com.quavovik.pocketvideo.view.OverlayBitmapView;
import com.quavovik.pocketvideo.view.PanelCallback;

public class ClipTouchCallback extends ItemTouchHelper.Callback {

    public interface DragEndListener {
        void onDragEnd();
    }

    public interface DragStateListener {
        void onDragStart();
        void onDragStop();
    }

    private final ClipListListener moveListener;
    private DragEndListener dragEndListener;
    private DragStateListener dragStateListener;

    private final OverlayBitmapView dragTracker;

    private float touchX;
    private float touchY;
    private PanelCallback dragTarget;
    /**
     * Set only between a drag accepted in onSelectedChanged and its end in clearView; the overlay
     * is moved or detached only while it is true.
     */
    private boolean dragging = false;
    private int[] dragLocation = new int[2];

    public ClipTouchCallback(Context context, ClipListListener moveListener, DragStateListener dragStateListener) {
        dragTracker = new OverlayBitmapView(context);
        this.moveListener = moveListener;
        this.dragStateListener = dragStateListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
        int dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        // With no swipe flags, swiping is disabled, so onSwiped has nothing to handle.
        int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returns true even when the adapter declines the move, as ClipsAdapter.moveItem does for
        // the last position.
        moveListener.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
    }

    public void handleTouch(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        if (dragging) {
            dragTracker.updatePosition((int)touchX, (int)touchY);
            dragTracker.getCenter(dragLocation);
            int xcenter = dragLocation[0], ycenter = dragLocation[1];
            dragTarget.onPositionChanged(xcenter, ycenter);
        }
    }

    public void setDragEndListener(DragEndListener dragEndListener) {
        this.dragEndListener = dragEndListener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
        // Any non-idle state starts an overlay drag, but only for cells reporting themselves
        // draggable; the ClipsAdapter add-clip cell is not.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            DraggableClip draggableClip = (DraggableClip) vh;
            if (draggableClip.isDraggable()) {
                draggableClip.hide();
                // Uses the coordinates stored by the most recent handleTouch call.
                dragTracker.attachAt((int)touchX, (int)touchY, vh.itemView);
                dragTarget.onReset();
                dragging = true;
                dragStateListener.onDragStart();
            }
        }
        super.onSelectedChanged(vh, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        DraggableClip draggableClip = (DraggableClip) viewHolder;
        if (draggableClip.isDraggable()) {
            draggableClip.show();
            dragStateListener.onDragStop();
            if (dragging) {
                dragTracker.detach();
                dragging = false;
                // Dropping while the target is interactive removes the clip, and the drag-end
                // listener runs afterwards either way.
                if (dragTarget.isInteractive()) {
                    moveListener.removeItem(viewHolder.getAdapterPosition());
                }
                if (dragEndListener != null) {
                    dragEndListener.onDragEnd();
                }
            }
        }
    }

    public void setDragTarget(PanelCallback dragTarget) {
        this.dragTarget = dragTarget;
    }
}
