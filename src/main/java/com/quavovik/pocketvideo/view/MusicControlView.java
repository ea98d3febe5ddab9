/*
 * Draws a horizontally scrollable strip of equal-width cells, 70 dp each, that holds music cue
 * bands and add buttons, and turns touches into scroll, tap, edge-trim and long-press drag
 * gestures. setMusicCells builds the cell objects from DPMusicCellInfo records, and onDraw asks
 * each cell to paint itself at its position shifted left by scrollOffset. onTouchEvent acts as a
 * small state machine. A DOWN near a cue edge selects that cue for trimming. Any other DOWN starts
 * a scroll and a 500 ms long-press timer that may lift a cue into a floating ghost, whose moves
 * are reported to a PanelCallback drop target. Results leave through MusicClipListener and
 * ScrollOffsetListener, and setDropTarget must have been called before a long press can start a
 * drag.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPMusicCellInfo;
import com.quavovik.pocketvideo.model.DPMusicCellInfo.CellType;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.TextFitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicControlView extends View {

    /**
     * Which edge of a cue the current touch is trimming; resetDrag sets NONE, while a cue that was
     * never reset still holds null, which every branch treats like NONE.
     */
    private enum DragCue {
        START, END, NONE
    }

    /**
     * Add button drawn as the addIcon bitmap, whose hit test uses the same rectangle it is drawn
     * into.
     */
    private class AddButtonCell extends MusicCell {

        AddButtonCell(DPMusicCellInfo _info) {
            super(_info);
        }

        /**
         * If we are to be able to handle touches properly, we need
         * to match add button positioning to the bitmap.
         */
        private void layoutAddButton(Rect r) {
            int height = getHeight();
            // With cell position 2 and no scroll, the rectangle runs from 140 dp to 200 dp (in
            // pixels), leaving the last 10 dp of the cell empty.
            float initLeft = cellWidth * info.position;
            float initRight = initLeft + cellWidth
                    - DensityUtils.dpToPx(getContext(), 10);

            r.set((int) (initLeft - scrollOffset),
                    0,
                    (int) (initRight - scrollOffset),
                    height);
        }

        @Override
        void draw(Canvas c) {
            // The rectangle is recomputed on every draw so the icon follows the current
            // scrollOffset; tmpRect is shared scratch space that any later layout or band draw
            // overwrites.
            layoutAddButton(tmpRect);
            c.drawBitmap(addIcon, null, tmpRect, bitmapPaint);
        }

        @Override
        boolean isAddButton() {
            return true;
        }

        @Override
        boolean containsPoint(float x, float y) {

            layoutAddButton(tmpRect);
            return tmpRect.contains((int) x, (int) y);
        }
    }

    /**
     * Base for both cell kinds; by default a cell is not an add button and never reports a hit.
     */
    private abstract class MusicCell {

        MusicCell(DPMusicCellInfo _info) {
            info = _info;
        }

        abstract void draw(Canvas c);

        /**
         * The cell's position, which is also the index handed to every listener callback.
         */
        int cellIndex() {
            return info.position;
        }

        boolean isAddButton() {
            return false;
        }

        boolean containsPoint(float x, float y) {
            return false;
        }

        protected DPMusicCellInfo info;
    }

    /**
     * Cue band spanning info.count cells from info.position; while an edge is dragged, startTrim
     * and endTrim shift the drawn edges by raw pixels until resetDrag clears them.
     */
    private class MusicCueCell extends MusicCell {

        MusicCueCell(DPMusicCellInfo _info) {
            super(_info);
        }

        /**
         * Draws the cue band between the two edges, with the artist label
         * when there is one.
         */
        private void drawCueBand(Canvas c, float initLeft, float initRight) {
            int height = getHeight();

            // The band is inset by verticalInset at the top and bottom, and both ends get a
            // vertical stroke line.
            tmpRect.set((int) initLeft,
                    (int) verticalInset,
                    (int) initRight,
                    (int) (height - verticalInset));
            c.drawRect(tmpRect, fillPaint);

            c.drawLine(initLeft,
                    verticalInset,
                    initLeft,
                    height - verticalInset,
                    strokePaint);

            c.drawLine(initRight,
                    verticalInset,
                    initRight,
                    height - verticalInset,
                    strokePaint);

            if (info.artist != null && !info.artist.isEmpty()) {
                drawCueLabel(c, initLeft, initRight, info.artist);
            }

        }

        private void drawCueLabel(Canvas c,
                float initLeft,
                float initRight,
                String label) {

            int height = getHeight();

            // A label wider than the band minus 3 dp of padding on each side is shortened by
            // TextFitter and then measured again, so the centring below uses the shortened width.
            float textWidth = textPaint.measureText(label);

            float density = getContext().getResources().getDisplayMetrics().density;
            float padding = 3 * density;
            if (textWidth > initRight - initLeft - padding * 2) {

                label = TextFitter
                        .truncateToWidth(
                                initRight - initLeft - padding * 2,
                                textPaint,
                                label);
                textWidth = textPaint.measureText(label);
            }

            // Band centre minus half the text width, which centres the label horizontally.
            float textLeft = (initLeft + (initRight - initLeft) * 0.5f)
                    - textWidth * 0.5f;
            float textTop = height * 0.5f;

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // These two steps put the font's top line half a text height above the view's vertical
            // centre; fm.top is negative, so subtracting it moves the baseline down.
            textTop = textTop - ((fm.descent - fm.ascent) * 0.5f);
            textTop = textTop - fm.top;

            c.drawText(label, textLeft, textTop, textPaint);
        }

        /**
         * Where BG LEFT side is (in coordinates with scrollOffset
         * factored in)
         */
        private float baseLeft() {
            // Example: cellWidth 70 dp, position 1, no scroll gives 70 + 3 = 73 dp.
            return cellWidth * info.position + cueInset - scrollOffset;
        }

        private float leftEdge() {
            return baseLeft() + startTrim;
        }

        private float baseRight() {
            // The band covers count cells less handleWidth; position 1 and count 3 give a right
            // edge of 73 + 210 − 13 = 270 dp.
            return baseLeft() + cellWidth * info.count - handleWidth;
        }

        private float rightEdge() {
            return baseRight() + endTrim;
        }

        /**
         * Tests the left edge first, then the right, each within 10 dp. On a hit it records the
         * edge and the anchor x and returns the distance; otherwise it returns −1. When a band is
         * narrower than 20 dp both edges can be in range and START wins. It sets dragCue even on
         * cues that selectCueAt will not pick, which is why that method resets the others.
         */
        float snapDragCue(float x) {

            float leftPos = leftEdge();
            float rightPos = rightEdge();

            float threshhold = DensityUtils.dpToPx(getContext(), 10);

            float dist = x - leftPos;
            if (Math.abs(dist) < threshhold) {
                dragCue = DragCue.START;
                dragAnchorX = x;
                return Math.abs(dist);
            }

            dist = x - rightPos;
            if (Math.abs(dist) < threshhold) {
                dragCue = DragCue.END;
                dragAnchorX = x;
                return Math.abs(dist);
            }

            return -1;
        }

        /**
         * Turns the pixel trim from the final touch into whole cells by rounding. Example, START
         * with cellWidth 70 px: a 100 px drag right gives round(1.43) = 1, so position 2, count 3
         * becomes start 3, count 2. A count of zero is accepted and negative results return null,
         * as does a cue with no edge selected.
         */
        CueDragResult buildAdjustment(float touchX, int cellCount) {
            if (dragCue == DragCue.START) {

                startTrim = touchX - dragAnchorX;

                // Now amount >0 is the number of cells
                // (that don't count) we start later than in the past.
                int delta = Math.round(startTrim / cellWidth);
                int newPos = info.position + delta;
                int newCount = info.count - delta;

                if (newPos < 0) {
                    return null;
                }

                if (newCount < 0) {
                    return null;
                }

                CueDragResult result = new CueDragResult();
                result.cellIndex = info.position;
                result.startIndex = newPos;
                result.spanLength = newCount;
                return result;

            }
            else if (dragCue == DragCue.END) {
                endTrim = touchX - dragAnchorX;
                int delta = Math.round(endTrim / cellWidth);
                int newCount = info.count + delta;

                if (newCount < 0) {
                    return null;
                }

                // Example, END: position 4, count 2, cellCount 7 and a 140 px drag give newCount
                // 4, and 4 + 4 > 7 rejects it.
                if (info.position + newCount > cellCount) {
                    return null;
                }

                CueDragResult result = new CueDragResult();
                result.cellIndex = info.position;
                result.startIndex = info.position;
                result.spanLength = newCount;
                return result;
            }
            else {
                return null;
            }
        }

        @Override
        void draw(Canvas c) {
            drawCueBand(c, leftEdge(), rightEdge());
        }

        @Override
        boolean containsPoint(float x, float y) {
            // Only x is tested, so the full view height counts, and a point exactly on an edge is
            // outside.
            return leftEdge() < x && x < rightEdge();
        }

        /**
         * Only the trim of the edge chosen by snapDragCue follows the finger; the next draw shows
         * the moved edge.
         */
        void moveDragCue(float x) {
            if (dragCue == DragCue.START) {
                startTrim = x - dragAnchorX;
            }
            else if (dragCue == DragCue.END) {
                endTrim = x - dragAnchorX;
            }
        }

        /**
         * renderGhost draws the band cueInset from the bitmap's left, so this is the view x where
         * the bitmap must sit for the band to line up.
         */
        float ghostX() {
            return leftEdge() - cueInset;
        }

        /**
         * The bitmap is the band width plus cueInset plus handleWidth wide and as tall as the
         * view; a 197 dp band gives 200 + 13 = 213 dp.
         */
        Bitmap renderGhost() {

            float initLeft = leftEdge();
            float initRight = rightEdge();

            float ghostLeft = cueInset;
            float ghostRight = initRight - initLeft + cueInset;

            float ghostWidth = handleWidth + ghostRight;
            int height = getHeight();

            Bitmap ghost = Bitmap.createBitmap((int) ghostWidth,
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas();
            c.setBitmap(ghost);
            drawCueBand(c, ghostLeft, ghostRight);
            return ghost;
        }

        /**
         * After this the band is drawn again purely from its info position and count.
         */
        void resetDrag() {
            dragCue = DragCue.NONE;
            startTrim = 0;
            endTrim = 0;
        }

        private float startTrim = 0, endTrim = 0;
        private DragCue dragCue;
        private float dragAnchorX;
    }

    /**
     * cellIndex is the cue's position before the change, so the listener can find it; startIndex
     * and spanLength are the new placement in cells.
     */
    private static class CueDragResult {

        int cellIndex;
        int startIndex;
        int spanLength;
    }

    /**
     * rawX is the tap's screen x; onCueDropped fires only when the drop target reports itself
     * interactive; onCueAdjusted carries a CueDragResult's three fields.
     */
    public interface MusicClipListener {

        void onMusicCellTapped(int cellIndex, float rawX);

        void onAddTapped(int cellIndex);

        void onCueDropped(int cellIndex);

        void onCueAdjusted(int cellIndex,
                int cueStartingIndex,
                int cueCellLength);
    }

    /**
     * Receives the clamped offset truncated to int; it fires only for finger scrolling through
     * setScrollOffset, not for setScrollX.
     */
    public interface ScrollOffsetListener {

        void onScrollOffsetChanged(int offset);
    }

    public MusicControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes, paints and the add icon have to exist before the first draw.
        initPaints(context);
        dragGhost = new FloatingImageView(context);
    }

    /**
     * Timer runs its task on its own thread after 500 ms, and the handler moves onLongPress back
     * to the thread that built this view. Each call makes a new Timer, which cancelLongPressTimer
     * discards on UP or CANCEL.
     */
    private void scheduleLongPress() {
        longPressTimer = new Timer(false);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onLongPress();
                    }
                });
            }
        };
        longPressTimer.schedule(task, 500);
    }

    private void handleTap(float x, float y, float rawX) {
        // It counts as a tap only if UP lies within 5 dp of DOWN on both axes; every cell
        // containing the point is notified, so overlapping cells each fire.
        float dist = DensityUtils.dpToPx(getContext(), 5);
        if (Math.abs(x - downX) < dist && Math.abs(y - downY) < dist) {
            for (MusicCell cell : cells) {
                if (cell.containsPoint(x, y) && clipListener != null) {
                    if (cell.isAddButton()) {
                        clipListener.onAddTapped(cell.cellIndex());
                    }
                    else {
                        clipListener.onMusicCellTapped(cell.cellIndex(), rawX);
                    }
                }
            }
        }
    }

    private void updateDragPosition(int x, int y) {
        // The ghost takes view-local coordinates, while the drop target gets window coordinates
        // from getLocationInWindow; the reused windowLocation array avoids one allocation per
        // move.
        dragGhost.updatePosition(x, y);

        getLocationInWindow(windowLocation);
        int absolutePosX = windowLocation[0] + x;
        int absolutePosY = windowLocation[1] + y;

        dropTarget.onPositionChanged(absolutePosX, absolutePosY);

    }

    /**
     * Initializes the paints.
     */
    private void initPaints(Context context) {

        // The insets and handle are 3, 5 and 13 dp; cellWidth uses the same 70 dp factor as
        // contentWidth in setMusicCells, so hit tests and scroll limits agree.
        float density = context.getResources().getDisplayMetrics().density;

        cueInset = 3 * density;
        verticalInset = 5 * density;
        handleWidth = 13 * density;

        tmpRect = new Rect();

        strokePaint = new Paint();
        strokePaint.setColor(0xFFCF4A00);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(6 * density);

        fillPaint = new Paint();
        fillPaint.setColor(0xFFFF803A);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(11 * density);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        cellWidth = DensityUtils.dpToPx(getContext(), 70);

        addIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.addmusic_btn);

    }

    private void beginCueDrag(MusicCueCell cell) {
        // Saved so endDrag can report which cue was dropped.
        draggedIndex = cell.cellIndex();

        Bitmap ghost = cell.renderGhost();
        int ghostLeft = (int) cell.ghostX();
        int touchX = (int) this.touchX;
        int touchY = (int) this.touchY;

        // ghostLeft lets the ghost place the bitmap under the band while following the touch
        // point.
        dragGhost.showAt(touchX, touchY, this, ghostLeft, ghost);
        dropTarget.onReset();

        vibrate();

        // With the ghost attached, onDraw draws nothing, leaving only the ghost visible.
        invalidate();
    }

    /**
     * Chooses the cue whose nearer edge is closest to x; with equal distances the earlier cell
     * wins because of the strict comparison. A true result makes the gesture an edge adjustment
     * instead of a scroll.
     */
    private boolean selectCueAt(float x) {
        float minDist = Float.MAX_VALUE;
        MusicCueCell closest = null;
        for (MusicCell cell : cells) {
            if (cell instanceof MusicCueCell) {
                MusicCueCell cueCell = (MusicCueCell) cell;

                float dist = cueCell.snapDragCue(x);
                if (dist < 0) {
                    continue;
                }

                if (dist < minDist) {
                    closest = cueCell;
                    minDist = dist;
                }
            }

        }

        if (closest != null) {
            activeCue = closest;

            // unselect everybody else
            for (MusicCell cell : cells) {
                if (cell instanceof MusicCueCell) {
                    MusicCueCell cueCell = (MusicCueCell) cell;
                    if (cueCell != closest) {
                        cueCell.resetDrag();
                    }
                }

            }

            return true;
        }
        else {
            activeCue = null;
            return false;
        }

    }

    /**
     * Clears the field so a later DOWN schedules a fresh timer.
     */
    private void cancelLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }
    }

    private void onLongPress() {
        float dist = DensityUtils.dpToPx(getContext(), 5);
        // touchX and touchY are refreshed on every MOVE, so a finger that wandered more than 5 dp
        // from DOWN gets no drag.
        if (Math.abs(touchX - downX) < dist && Math.abs(touchY - downY) < dist) {
            for (MusicCell cell : cells) {
                if (!cell.isAddButton() && cell.containsPoint(touchX, touchY)) {
                    // Every non-add cell is a MusicCueCell, because setMusicCells creates only the
                    // two kinds.
                    beginCueDrag((MusicCueCell) cell);
                    // Stops the UP that ends this gesture from also being read as a tap.
                    longPressTriggered = true;
                    return;
                }
            }
        }
    }

    /**
     * Detaches the ghost and reports the drop only when the target is interactive and a listener
     * exists; −1 then marks that no drag is under way.
     */
    private void endDrag() {
        dragGhost.detach();

        if (dropTarget.isInteractive() && clipListener != null) {
            clipListener.onCueDropped(draggedIndex);
        }

        draggedIndex = -1;

    }

    private void vibrate() {
        Vibrator v = (Vibrator) getContext().getSystemService(
                Context.VIBRATOR_SERVICE);
        // Needs the VIBRATE permission on Android.
        v.vibrate(30);
    }

    /**
     * Clamps to 0 through contentWidth − width, and the maximum never falls below 0. With content
     * 8 × 70 = 560 dp and a 320 dp view, the limit is 240 dp. The listener hears about every call,
     * even when the value is unchanged.
     */
    private void setScrollOffset(float offset) {
        scrollOffset = offset;

        float maxOffset = contentWidth - getWidth();

        if (maxOffset < 0) {
            maxOffset = 0;
        }

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        else if (scrollOffset >= maxOffset) {
            scrollOffset = maxOffset;
        }

        if (scrollListener != null) {
            scrollListener.onScrollOffsetChanged((int) (scrollOffset));
        }
    }

    public void setMusicCells(int cellCount, List<DPMusicCellInfo> cellInfos) {
        this.cellCount = cellCount;
        // One extra cell beyond cellCount is counted; cellCount 7 gives 560 dp of content.
        contentWidth = (cellCount + 1)
                * DensityUtils.dpToPx(getContext(), 70);

        cells = new ArrayList<MusicCell>();
        // Infos whose cellType is neither MUSIC nor ADD are skipped.
        for (DPMusicCellInfo info : cellInfos) {
            if (info.cellType == CellType.MUSIC) {
                cells.add(new MusicCueCell(info));
            }
            else if (info.cellType == CellType.ADD) {
                cells.add(new AddButtonCell(info));
            }
        }

        invalidate();
    }

    /**
     * Tracks whether a touch is in progress, so that setScrollX calls
     * arriving during the user's own touch are ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only the plain DOWN, UP and CANCEL actions change the flag.
        switch (ev.getAction()) {
        default:
            break;
        case MotionEvent.ACTION_DOWN:
            touchActive = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touchActive = false;
            break;

        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        if (dragGhost.isAttached()) {
            // don't draw anything, ghost covers it up
            return;
        }

        if (activeCue != null) {
            // draw only active cue
            activeCue.draw(canvas);
        }
        else {
            // draw all cues
            for (MusicCell cell : cells) {
                cell.draw(canvas);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state is ignored, including the super call.
        if (!(state instanceof SavedState)) {
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // The restored offset is neither clamped nor sent to the scroll listener.
        scrollOffset = savedState.savedScrollOffset;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SavedState savedState = new SavedState(state);
        savedState.savedScrollOffset = scrollOffset;
        return savedState;
    }

    public static class SavedState extends BaseSavedState {

        /**
         * Fields are read in the order writeToParcel writes them: super state first, then the
         * float.
         */
        public SavedState(Parcel in) {
            super(in);
            savedScrollOffset = in.readFloat();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(savedScrollOffset);
        }

        /**
         * Android rebuilds the saved state from a Parcel through this CREATOR field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private float savedScrollOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The action is not masked, so multi-touch pointer actions fall to default; returning true
        // keeps the whole gesture coming to this view.
        int action = event.getAction();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            float x = event.getX();
            float y = event.getY();
            longPressTriggered = false;
            // An edge hit skips the long-press timer; otherwise the start x and offset are kept
            // for relative scrolling.
            if (selectCueAt(x)) {
                dragType = DragType.ADJUST;
            }
            else {
                dragStartX = x;
                scrollStartOffset = scrollOffset;
                dragType = DragType.SCROLL;

                // check if we need to drag a cue
                scheduleLongPress();

                invalidate();
            }

            downX = x;
            downY = y;
            touchX = downX;
            touchY = downY;
            break;

        case MotionEvent.ACTION_MOVE:

            x = event.getX();
            y = event.getY();

            // While the ghost is up, only the ghost moves, and touchX and touchY stay put.
            if (dragGhost.isAttached()) {
                updateDragPosition((int) event.getX(), (int) event.getY());

            }
            else {
                touchX = x;
                touchY = y;
                if (activeCue != null) {
                    activeCue.moveDragCue(x);
                }
                else if (dragType == DragType.SCROLL) {
                    // Dragging 50 px left from a start offset of 100 gives 100 − (−50) = 150.
                    setScrollOffset(scrollStartOffset - (x - dragStartX));
                }

                invalidate();
            }

            break;

        case MotionEvent.ACTION_UP:
            x = event.getX();
            y = event.getY();

            if (dragGhost.isAttached()) {
                endDrag();
                invalidate();
                break;
            }
            else if (activeCue != null) {
                // The trims are cleared afterwards, so the band shows its old placement until
                // setMusicCells delivers new infos.
                CueDragResult result = activeCue.buildAdjustment(x, cellCount);
                if (result != null && clipListener != null) {
                    clipListener.onCueAdjusted(result.cellIndex,
                            result.startIndex,
                            result.spanLength);
                }

                activeCue.resetDrag();
                activeCue = null;
            }
            else if (dragType == DragType.SCROLL && !longPressTriggered) {
                handleTap(x, y, event.getRawX());
            }

            longPressTriggered = false;

            // Every UP except the ghost case ends here, so a pending long press can no longer
            // start.
            cancelLongPressTimer();
            dragType = DragType.NONE;
            invalidate();
            break;

        case MotionEvent.ACTION_CANCEL:
            // A parent took the gesture: the pending long press must not start a drag later.
            cancelLongPressTimer();
            dragType = DragType.NONE;
            break;

        default:
            break;
        }

        return true;
    }

    public void setDropTarget(PanelCallback target) {
        dropTarget = target;
    }

    public void setMusicClipListener(MusicClipListener _cl) {
        clipListener = _cl;
    }

    public void setOnScrollChangeListener(ScrollOffsetListener listener) {
        scrollListener = listener;
    }

    /**
     * Writes scrollOffset directly, with no clamping or listener call, and never calls super, so
     * View's own scroll position stays unchanged.
     */
    @Override
    public void setScrollX(int value) {

        // ignore external scroll sync while the user is touching this view

        if (touchActive) {
            return;
        }
        else {
            scrollOffset = value;
            invalidate();
        }
    }

    // spacing and offsets
    protected float cueInset;
    protected float verticalInset;
    protected float handleWidth;

    private enum DragType {
        NONE, ADJUST, SCROLL
    }

    /**
     * ADJUST after a DOWN on a cue edge, SCROLL after any other DOWN, NONE after UP or CANCEL.
     */
    private DragType dragType = DragType.NONE;

    private float scrollOffset = 0;
    /**
     * Captured on DOWN; MOVE computes each offset from these instead of adding up deltas.
     */
    private float dragStartX = 0, scrollStartOffset = 0;

    private List<MusicCell> cells = new ArrayList<MusicCell>();
    /**
     * Cue being adjusted; while it is set, scrolling is disabled until
     * ACTION_UP.
     */
    private MusicCueCell activeCue = null;

    /**
     * Bound to the looper of the thread that constructs the view.
     */
    private Handler handler = new Handler();

    /**
     * down values are set only on DOWN, while touch values follow MOVE; the long press compares
     * the two pairs.
     */
    private float downX, downY;
    private float touchX, touchY;

    private boolean longPressTriggered = false;

    private Timer longPressTimer;

    /**
     * −1 means no cue is being dragged.
     */
    private int draggedIndex = -1;

    private final FloatingImageView dragGhost;

    private int[] windowLocation = new int[2];

    private PanelCallback dropTarget;
    private MusicClipListener clipListener;
    private ScrollOffsetListener scrollListener = null;

    private float cellWidth;

    private Rect tmpRect;
    private Paint strokePaint, fillPaint, textPaint, bitmapPaint;

    private Bitmap addIcon;

    private int cellCount;
    /**
     * Set by setMusicCells; setScrollOffset uses it as the scroll limit.
     */
    private float contentWidth;

    /**
     * Set on DOWN and cleared on UP or CANCEL in dispatchTouchEvent, which runs before
     * onTouchEvent.
     */
    private boolean touchActive = false;
}
