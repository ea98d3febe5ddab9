/*
 * Draws a sound file's frame gains as a zoomable, pannable waveform, with a draggable start cursor
 * and a played region. setSoundPath loads the file on a worker thread and hands it back through
 * the handler, and the loading text shows until then. onDraw asks updateSampleCache for one
 * smoothed, min/max-normalized value per pixel column and draws each as a vertical bar. Touch
 * input either drags the cursor or pans, while pinches change zoom. fractionToPixel and
 * pixelToFraction tie track fractions to screen x through the shared zoom and scrollOffset, and
 * clampScrollOffset keeps the view over the track.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.quavovik.pocketvideo.movie.soundfile.SoundFile;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.Logger;

public class MusicWaveformView extends View {
    protected ScaleGestureDetector scaleDetector;
    private SoundFile soundFile;
    /**
     * The start cursor and the playback position are track fractions from 0 to 1, which
     * fractionToPixel turns into screen x.
     */
    private float startPosRate = 0.0f;
    private float playPosRate = 0.0f;
    private OnStartPosChangeListener startPosListener;
    /**
     * Each side gets 5dp, so the waveform spans the view width minus twice this.
     */
    private float horizontalPadding = 0;
    private Paint waveformPaint;
    private Paint textPaint;
    private Paint cursorPaint;

    /**
     * Pinch keeps this at 1 or more, and 1 fits the whole track in the view.
     */
    protected float zoom = 1.0f;

    /**
     * Measured in unzoomed pixels and kept between -(track width)*(zoom-1)/zoom and 0 by
     * clampScrollOffset; fractionToPixel multiplies it by zoom.
     */
    protected float scrollOffset = 0.0f;

    /**
     * Captured on ACTION_DOWN for a pan, so each move computes the offset from the gesture start
     * rather than adding up deltas.
     */
    protected float dragStartX;
    protected float dragStartOffset;

    protected DragType dragType = DragType.NONE;

    private float cursorMargin;

    /**
     * These hold the count, offset and zoom the cache was built for; a count of -1 matches no real
     * count and forces a rebuild.
     */
    private int cachedCount = -1;
    private float cachedZoom = 0;
    private float cachedOffset = 0;
    private float[] sampleCache = null;
    /** The path of the latest setSoundPath; an older load that ends later is dropped. */
    private String loadingPath;

    /**
     * The smallest and largest cached samples, which onDraw uses to stretch bars to the view
     * height.
     */
    private float minValue = Float.MAX_VALUE;
    private float maxValue = Float.MIN_VALUE;

    /**
     * Built on the thread that constructs the view, so load results posted here run on that
     * thread.
     */
    private Handler handler = new Handler();

    public interface OnStartPosChangeListener {
        public void onStartPosChanged(float startPos);
    }

    public MusicWaveformView(Context context) {
        super(context);

        initView();
    }

    public MusicWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        this.setBackgroundColor(Color.BLACK);
        float density = getContext().getResources().getDisplayMetrics().density;
        horizontalPadding = 5 * density;

        cursorMargin = 3 * density;

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        waveformPaint = new Paint();
        waveformPaint.setColor(Color.WHITE);
        cursorPaint = new Paint();
        cursorPaint.setColor(0xffff0074);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeJoin(Paint.Join.ROUND);
        cursorPaint.setStrokeCap(Paint.Cap.ROUND);
        cursorPaint.setStrokeWidth(6 * density);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener()  {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaling = detector.getScaleFactor();
                // The focus distance is used to shift scrollOffset by prevPos*(scaling-1)/zoom, so
                // zooming moves the content around the pinch point rather than around the left
                // edge.
                float prevPos = detector.getFocusX() - horizontalPadding - horizontalPadding - scrollOffset * zoom;
                zoom *= scaling;
                scrollOffset -= prevPos * (scaling - 1) / zoom;
                // Zoom is clamped only after the offset has been adjusted, and clampScrollOffset
                // then brings the offset back within the range for the final zoom.
                if(zoom < 1.0f) {
                    zoom = 1.0f;
                }
                clampScrollOffset();
                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    // Recomputes the smoothed samples only when the count, offset or zoom changed.
    private void updateSampleCache(int count, float offset, float scale) {
        if(this.sampleCache == null || this.sampleCache.length != count) {
            this.sampleCache = new float[count];
        }

        // The array may already have been replaced above; a matching key still leaves its contents
        // unfilled only when the length is unchanged.
        if(this.cachedOffset == offset && this.cachedZoom == scale && this.cachedCount == count) {
            return;
        }

        float max = Float.MIN_VALUE;
        float min = Float.MAX_VALUE;
        for(int i=0; i < count; i++) {
            // Column i sits at x = padding + i; pixelToFraction clamps to 0..1, so columns left or
            // right of the track repeat its first or last sample.
            float sample = this.smoothedSampleAt(this.pixelToFraction(i + horizontalPadding));
            this.sampleCache[i] = sample;
            if(sample > max) max = sample;
            if(sample < min) min = sample;
        }

        this.maxValue = max;
        this.minValue = min;
        this.cachedCount = count;
        this.cachedOffset = offset;
        this.cachedZoom = scale;
    }

    private void drawLoadingText(Canvas canvas) {
        String loadingText = "Loading waveform....";
        float textWidth = textPaint.measureText(loadingText);
        float textX = getWidth() * 0.5f;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float textY = getHeight() * 0.5f - textHeight * 0.5f - metrics.top;
        canvas.drawText(loadingText, textX - textWidth * 0.5f, textY, textPaint);
    }

    private enum ColorPhase {
        BEFORE_START,
        PLAYED,
        AFTER_PLAYED
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float startX = fractionToPixel(startPosRate);
        if (this.soundFile == null) {
            drawLoadingText(canvas);
        } else {
            int height = getHeight();
            // This is one column per pixel of the padded width, e.g. a 310px view with 5px padding
            // gives 300 columns.
            int count = (int) ((float) getWidth() - 2 * horizontalPadding);
            this.updateSampleCache(count, this.scrollOffset, this.zoom);
            waveformPaint.setColor(0xff747474);
            ColorPhase colorPhase = ColorPhase.BEFORE_START;
            float playPos = fractionToPixel(playPosRate);
            for (int i = 0; i < count; i++) {
                int x = (int) horizontalPadding + i;
                // The phases only move forward; if playPos lies left of startX, the column that
                // passes startX also passes playPos, so everything after the cursor takes the
                // after-played color.
                if (x > startX && colorPhase == ColorPhase.BEFORE_START) {
                    colorPhase = ColorPhase.PLAYED;
                    waveformPaint.setColor(0xffeaeaea);
                }
                if (x > playPos && colorPhase == ColorPhase.PLAYED) {
                    colorPhase = ColorPhase.AFTER_PLAYED;
                    waveformPaint.setColor(0xffacacac);
                }
                float sample = sampleCache[i];
                // The normalized position lies in 0..1 and is drawn as half the height on each
                // side of the middle, so the loudest column fills the full height.
                float position = (sample - this.minValue) / (this.maxValue - this.minValue);
                float scaledSample = (int) (position * height * 0.5f);
                canvas.drawLine(x, height / 2 - scaledSample, x, height / 2 + scaledSample, waveformPaint);
            }
        }

        // The cursor is drawn last so it sits over the bars, and it is drawn while loading too.
        canvas.drawLine(startX, cursorMargin, startX, getHeight() - cursorMargin, cursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first, so pinches work whatever the drag state.
        scaleDetector.onTouchEvent(event);
        boolean singleFinger = event.getPointerCount() <= 1;
        // A second finger cancels any cue drag or pan, and the single-finger cases below then
        // ignore down and move events.
        if(!singleFinger) {
            dragType = DragType.NONE;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(!singleFinger) {
                    break;
                }
                float startX = fractionToPixel(startPosRate);
                float eventX = event.getX();
                int closeEnoughPixelCount = DensityUtils.dpToPx(getContext(), 30);
                // A touch within 30dp of the cursor snaps the cursor to the finger and starts a
                // cue drag; a touch farther away starts a pan.
                if(Math.abs(startX - eventX) < closeEnoughPixelCount) {
                    setStartPosRate(pixelToFraction(eventX));
                    dragType = DragType.CUE;
                } else {
                    dragType = DragType.ENTIRE;
                    dragStartX = event.getX();
                    dragStartOffset = scrollOffset;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if(!singleFinger) {
                    break;
                }
                if(dragType == DragType.CUE) {
                    setStartPosRate(pixelToFraction(event.getX()));
                } else if(dragType == DragType.ENTIRE) {
                    float movedPixel = event.getX() - dragStartX;
                    // Finger movement is divided by zoom because fractionToPixel multiplies the
                    // offset back: at zoom 2, a 40px move changes the offset by 20 and the content
                    // by 40px.
                    scrollOffset = dragStartOffset + movedPixel / zoom;
                    clampScrollOffset();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The listener hears only the final position on release, not each move.
                if(dragType == DragType.CUE) {
                    float fraction = pixelToFraction(event.getX());
                    setStartPosRate(fraction);
                    if(startPosListener != null) {
                        startPosListener.onStartPosChanged(fraction);
                    }
                } else if(dragType != DragType.ENTIRE){
                    break;
                }
                dragType = DragType.NONE;
                break;
        }

        // All events are consumed, so parents never receive this view's touches.
        return true;
    }

    public void setMusicStartPosChangeListener(OnStartPosChangeListener listener) {
        startPosListener = listener;
    }

    public void setPlayPosRate(float playPosRate) {
        this.playPosRate = playPosRate;
        invalidate();
    }

    public void setSoundPath(final String path) {
        loadingPath = path;
        // Clearing the file shows the loading text, and zoom and offset start fresh for each new
        // path.
        soundFile = null;
        this.zoom = 1.0f;
        this.scrollOffset = 0.0f;
        invalidate();

        new Thread() {
            public void run() {
                final SoundFile sf;
                try {
                    // On failure the error is logged and soundFile stays null, so the loading text
                    // stays.
                    sf = SoundFile.create(path, null);
                } catch (Exception e) {
                    Logger.errorWithThrowable(this, "Error while loading sound file", e);
                    return;
                }

                handler.post(new Runnable() {
                    public void run() {
                        // A load that finishes after a newer setSoundPath call is discarded.
                        if (path.equals(loadingPath)) {
                            setSoundFile(sf);
                        }
                    }
                });
            }
        }.start();
    }

    public void setStartPosRate(float startPosRate) {
        this.startPosRate = startPosRate;
        invalidate();
    }

    protected enum DragType {
        NONE,
        CUE,
        ENTIRE,
    }

    private float fractionToPixel(float fraction) {
        // With a 100px track width, zoom 2 and offset -50, fraction 0.5 maps to the left padding
        // edge and fraction 1 to 100px to its right.
        return (((float)getWidth() - horizontalPadding * 2) * fraction + scrollOffset) * zoom + horizontalPadding;
    }

    private float pixelToFraction(float pixel) {
        // This inverts fractionToPixel and then clamps, so touches in the padding or past the
        // track map to 0 or 1.
        float fraction = (pixel - horizontalPadding - scrollOffset * zoom) / zoom / ((float)getWidth() - horizontalPadding * 2);
        if (fraction < 0) return 0.0f;
        if (fraction > 1) return 1.0f;
        return fraction;
    }

    private void clampScrollOffset() {
        if(scrollOffset > 0){
            scrollOffset = 0;
        }

        float availableWidth = (float)getWidth() - horizontalPadding * 2;
        // With a 100px track width at zoom 2 the least offset is -50, where fraction 1 lands on
        // the right edge.
        float leastOffset = -availableWidth * (zoom - 1) / zoom;
        if(scrollOffset < leastOffset) {
            scrollOffset = leastOffset;
        }
    }

    private float smoothSample(int pos, int width, int[] samples) {
        // Fraction 1 gives index samples.length, so the index is clamped to the last frame; ends
        // average two frames and the middle averages three.
        pos = Math.min(pos, width - 1);

        if (width < 2) {
            return (float) samples[pos];
        } else if (pos == 0) { // left side
            return (samples[0] / 2.0f + samples[1] / 2.0f);
        } else if (pos == width - 1) { // right side
            return (samples[width - 2] / 2.0f + samples[width - 1] / 2.0f);
        } else { // middle
            return (samples[pos - 1] / 3.0f + samples[pos] / 3.0f + samples[pos + 1] / 3.0f);
        }
    }

    private void setSoundFile(SoundFile sf) {
        this.soundFile = sf;
        // The cached samples are of the previous file.
        this.cachedCount = -1;

        invalidate();
    }

    private float smoothedSampleAt(float fraction) {
        final int[] samples = soundFile.getFrameGains();
        // The fraction picks the frame proportionally, e.g. 0.25 of 1000 gains is frame 250.
        return smoothSample((int) (samples.length * fraction), samples.length, samples);
    }

}
