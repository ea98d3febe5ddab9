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
    private boolean dragging = false;
    private int[] dragLocation = new int[2];

    public ClipTouchCallback(Context context, ClipListListener moveListener, DragStateListener dragStateListener) {
        dragTracker = new OverlayBitmapView(context);
        this.moveListener = moveListener;
        this.dragStateListener = dragStateListener;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
        int dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        int swipeFlags = 0;
        return b(dragFlags, swipeFlags);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        moveListener.moveItem(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.ViewHolder vh, int direction) {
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
    public void b(RecyclerView.ViewHolder vh, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            DraggableClip draggableClip = (DraggableClip) vh;
            if (draggableClip.isDraggable()) {
                draggableClip.hide();
                dragTracker.attachAt((int)touchX, (int)touchY, vh.a);
                dragTarget.onReset();
                dragging = true;
                dragStateListener.onDragStart();
            }
        }
        super.b(vh, actionState);
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.d(recyclerView, viewHolder);
        DraggableClip draggableClip = (DraggableClip) viewHolder;
        if (draggableClip.isDraggable()) {
            draggableClip.show();
            dragStateListener.onDragStop();
            if (dragging) {
                dragTracker.detach();
                dragging = false;
                if (dragTarget.isInteractive()) {
                    moveListener.removeItem(viewHolder.e());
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
