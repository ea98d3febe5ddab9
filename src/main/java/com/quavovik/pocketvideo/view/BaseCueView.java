/*
 * A touchable timeline view with two cue markers and a play position that stays centred, all kept
 * as fractions of the timeline. Touches pass first to a pinch detector that changes zoom. A
 * single-finger touch then either drags the nearest cue or scrolls the timeline. xToPosition and
 * positionToX are inverse mappings between screen pixels and timeline fractions, both built on
 * playPosition, zoom and edgePadding. Subclasses react through the empty protected hooks, and
 * scrolling only takes effect if the subclass applies the reported position.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.quavovik.pocketvideo.util.DensityUtils;

/**
 * Base class for CueView implementations providing support for start/end markers, zooming and
 * scrolling.
 *
 * Dragging a marker moves it.
 *
 * Pinching changes the zoom.
 *
 * Dragging the timeline ('entire' drag type) results in scrolling.
 */
public class BaseCueView extends View {

    /**
     * Cues set by touch are clamped to 0..1 by xToPosition, and startCue is kept no greater than
     * endCue while dragging.
     */
    protected float startCue = 0;
    protected float endCue = 1;
    protected float playPosition = 0;
    /**
     * Zero or less turns the span limit off, since both checks require it to be positive.
     */
    protected float maxCueSpan = 0;

    protected ScaleGestureDetector scaleDetector;
    protected float edgePadding;
    protected float zoom = 1;
    /**
     * Recomputed by setPlayingPosition so that position playPosition lands at the left padding
     * edge.
     */
    protected float scrollOffsetPx = 0;

    protected enum DragType {NONE, START_CUE, END_CUE, ENTIRE};

    // temporary vars used during touch events
    protected float dragStartX, lastDragX, offsetAtDragStart;
    protected boolean dragMoved = false;
    protected DragType dragType = DragType.NONE;
    private ZoomListener zoomListener;

    public BaseCueView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.edgePadding = 3 * context.getResources().getDisplayMetrics().density;

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Scale factors compound across callbacks, and the floor of 1 stops zooming out
                // past the full timeline width.
                zoom *= scaleFactor;

                if (zoom < 1) {
                    zoom = 1;
                }

                // Reapplying the same position recomputes scrollOffsetPx for the new zoom before
                // listeners hear of it.
                setPlayingPosition(playPosition);
                notifyZoomChanged();

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                onRangeChanged();

                if (zoomListener != null) {
                    zoomListener.onZoomFinished();
                }
            }
        });
    }

    protected void onRangeChanged() {
        // override if needed
    }

    private float xToPosition(float x) {
        float viewWidth = getWidth();
        float drawableWidth = viewWidth - edgePadding * 2;
        // The view centre maps to playPosition. Example: density 1 gives padding 3 and drawable
        // width 394; at zoom 1 and playPosition 0.5, x=203 gives 0.5 and x=400 gives 1.0, the
        // exact inverse of positionToX.
        float position = ((x - edgePadding - viewWidth/2) / (drawableWidth * zoom)) + playPosition;


        if (position < 0) {
            return 0;
        }
        if (position > 1) {
            return 1;
        }

        return position;
    }

    private void notifyZoomChanged() {
        if (zoomListener != null) {
            zoomListener.onZoomChanged(zoom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including ones the drag logic below ignores, so pinches
        // are tracked throughout.
        this.scaleDetector.onTouchEvent(event);

        boolean isFirstFinger = event.getPointerCount() <= 1;

        if (! isFirstFinger) {
            // cancel existing drag selection upon second finger being placed on screen
            dragType = DragType.NONE;
        }

        // getAction() keeps pointer-index bits, so secondary-pointer down/up events match no case
        // and fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isFirstFinger) {
                    break;
                }

                float x = event.getX();
                float touchPosition = xToPosition(x);

                // A tolerance of 0.1/zoom keeps the hit zone at 10% of the drawable width on
                // screen at any zoom. The start cue is tested first, so it wins when both cues are
                // close, and the cue jumps to the finger at once.
                if (Math.abs(touchPosition - startCue) < 0.1f / zoom) {
                    dragType = DragType.START_CUE;
                    startCue = touchPosition;
                    onCueMoved();
                } else if (Math.abs(touchPosition - endCue) < 0.1f / zoom) {
                    dragType = DragType.END_CUE;
                    endCue = touchPosition;
                    onCueMoved();
                } else {
                    dragType = DragType.ENTIRE;
                    dragStartX = x;
                    lastDragX = x;
                    dragMoved = false;
                    offsetAtDragStart = scrollOffsetPx;
                }

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:

                x = event.getX();
                touchPosition = xToPosition(x);

                if (dragType == DragType.START_CUE) {
                    startCue = touchPosition;

                    // In a backward crossing, start stops at end. If the span limit is exceeded,
                    // end is pulled along instead: with maxCueSpan 0.2 and endCue 0.9, dragging
                    // start to 0.6 moves end to 0.8.
                    if (startCue > endCue) {
                        startCue = endCue;
                    }

                    if (this.maxCueSpan > 0 && endCue - startCue > maxCueSpan) {
                        endCue = startCue + maxCueSpan;
                    }

                    onCueMoved();
                } else if (dragType == DragType.END_CUE) {
                    this.endCue = touchPosition;

                    if (endCue < startCue) {
                        endCue = startCue;
                    }

                    // Mirror of the start-cue case: start is pulled forward so the span never
                    // exceeds maxCueSpan.
                    if (this.maxCueSpan > 0 && endCue - startCue > maxCueSpan) {
                        startCue = endCue - maxCueSpan;
                    }

                    onCueMoved();
                } else if (dragType == DragType.ENTIRE) {
                    // A 5dp slop keeps a tap, or small jitter, from scrolling. Once exceeded,
                    // scrolling stays active until the finger lifts.
                    if (!dragMoved && Math.abs(x - dragStartX) > DensityUtils.dpToPx(getContext(), 5)) {
                        dragMoved = true;
                    }

                    if (dragMoved) {
                        float dx = x - lastDragX;
                        lastDragX = x;

                        // translate pixel difference to position difference
                        float positionDx = dx / zoom;

                        float width = getWidth();
                        float drawableWidth = width - edgePadding * 2;
                        // Dragging right moves backward in time. Example: drawable width 394, zoom
                        // 2, dx 39.4px gives a change of 0.05.
                        float newPosition = playPosition - (positionDx / drawableWidth);

                        if (newPosition < 0) {
                            newPosition = 0;
                        } else if (newPosition > 1) {
                            newPosition = 1;
                        }

                        // playPosition is not changed here, so the next move computes from the old
                        // value unless the override applies the new one, for example through
                        // setPlayingPosition.
                        onScrolled(newPosition);
                    } else {
                        // Below the slop nothing changed, so the invalidate below is skipped.
                        break;
                    }
                } else {
                    break;
                }

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                if (dragType == DragType.START_CUE || dragType == DragType.END_CUE) {
                    // true tells the hook the start cue was dragged, false the end cue.
                    onDragFinished(dragType == DragType.START_CUE);
                    dragType = DragType.NONE;
                    invalidate();
                } else if (dragType == DragType.ENTIRE) {
                    dragType = DragType.NONE;
                    dragMoved = false;

                    // Called even for a tap that never passed the slop, since dragMoved is not
                    // checked here.
                    onEntireMoved(playPosition);
                    invalidate();
                }
                break;

            default:
                break;
        }
        return true;
    }

    protected void onDragFinished(boolean cueIsStart) {
        // override if needed
    }

    protected void onScrolled(float position) {
        // override if needed
    }

    protected void onEntireMoved(float position) {
        // override if needed
    }

    protected void onCueMoved() {
        // override if needed
    }

    public void setCueRange(float left, float right) {
        // Values are stored as given, with no clamping or ordering check.
        this.startCue = left;
        this.endCue = right;
        invalidate();
    }

    public void setPlayingPosition(float position) {
        // Negative positions are ignored, leaving the current position and offset in place.
        if (position < 0) {
            return;
        }

        this.playPosition = position;

        float width = getWidth();
        float effectiveSeekBarWidth = width - edgePadding * 2;
        // Example: width 400, padding 3, zoom 2, position 0.25 gives -(394*0.25*2)+3 = -194px.
        scrollOffsetPx = -((effectiveSeekBarWidth * playPosition) * zoom) + edgePadding;

        invalidate();
    }

    protected float positionToX(float position) {
        // Any negative position draws at the left padding edge.
        if (position < 0) {
            return edgePadding;
        }

        // map position difference to viewport position
        float width = getWidth();
        return (width/2) + (width - edgePadding * 2) * (position - playPosition) * zoom + edgePadding;
    }

    public void refresh() {
        onRangeChanged();
    }

    public void setZoom(float zoom) {
        // Unlike a pinch, this neither clamps to 1, recomputes scrollOffsetPx nor notifies the
        // zoom listener.
        this.zoom = zoom;
        invalidate();
    }

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }
}
