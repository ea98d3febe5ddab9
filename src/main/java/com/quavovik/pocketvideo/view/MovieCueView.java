/*
 * Draws a strip of thumbnails from the movie scene's video, overlaid with two cue lines, a rounded
 * rectangle spanning the chosen range and a fixed center line. Thumbnails load lazily: onDraw
 * starts a FrameLoaderTask when the state is NONE, the task fills the frames array one bitmap at a
 * time, and it sets PREPARED when it completes. A range change or a new scene resets the state to
 * NONE, so the next draw fetches again. Scroll, drag and move events from the base cue view are
 * forwarded to the CueChangeListener. setMovieScene must be called before anything is drawn.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.mp4.MP4Data;
import com.quavovik.pocketvideo.util.TimeLimits;

/**
 * Cue view for movie scenes - draws thumbnails of the scene's frames together with
 * the start and end cue markers
 */
public class MovieCueView extends BaseCueView {

    private DPProject project;
    private DPMovieScene movieScene;

    /**
     * NONE means the next draw starts a load, PREPARING means a task is running, and PREPARED
     * means a task has delivered its full result.
     */
    private MovieFramesState framesState = MovieFramesState.NONE;
    /**
     * Holds one slot per thumbnail. Null slots are filled by the task as bitmaps arrive.
     */
    private Bitmap[] frames = new Bitmap[0];
    /**
     * Holds each sample's start time as a fraction of the full segment, for example 3 s of a 12 s
     * segment gives 0.25.
     */
    private float[] frameTimes = new float[0];
    private float topInset, bottomInset;
    private float lineTop;
    private float lineBottomInset;
    private RectF cueRect;

    /**
     * This is the latest task started. A cancelled task compares itself against this field, so an
     * older task doesn't reset the state.
     */
    private FrameLoaderTask thumbnailTask;

    private Paint cueLinePaint;
    private Paint cueShadowPaint;
    private Paint cueRectPaint;
    private Paint centerLinePaint;
    private Paint framePaint;

    private CueChangeListener changeListener;

    public interface CueChangeListener {
        void onStartChanged(float zeroToOneValue);
        void onEndChanged(float zeroToOneValue);
        void onRangeChanged(float startZeroOne, float endZeroOne);
    }

    private enum MovieFramesState {
        NONE,
        PREPARING,
        PREPARED
    }

    public MovieCueView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;
        topInset = density * 6;
        bottomInset = density * 5;
        lineTop = density * 4;
        lineBottomInset = density * 3;
        cueRect = new RectF();

        centerLinePaint = new Paint();
        centerLinePaint.setColor(Color.WHITE);
        centerLinePaint.setStyle(Paint.Style.STROKE);
        centerLinePaint.setStrokeWidth(density);

        cueLinePaint = new Paint();
        cueLinePaint.setColor(0xFFFFEC00);
        cueLinePaint.setStyle(Paint.Style.STROKE);
        cueLinePaint.setStrokeJoin(Paint.Join.ROUND);
        cueLinePaint.setStrokeCap(Paint.Cap.ROUND);
        cueLinePaint.setStrokeWidth(edgePadding * 2);

        cueShadowPaint = new Paint();
        cueShadowPaint.setColor(0x4FFFEC00);
        cueShadowPaint.setStyle(Paint.Style.STROKE);
        cueShadowPaint.setStrokeJoin(Paint.Join.ROUND);
        cueShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        cueShadowPaint.setStrokeWidth(edgePadding * 2);

        cueRectPaint = new Paint();
        cueRectPaint.setColor(0xFFFFEC00);
        cueRectPaint.setStyle(Paint.Style.STROKE);
        cueRectPaint.setStrokeWidth(density * 2);

        framePaint = new Paint();
        framePaint.setFilterBitmap(true);
    }

    /**
     * Uses float division, so for example 980 / 109 = 8.99 gives 9.
     */
    private int divideCeil(int a, int b) {
        return (int) Math.ceil(((float) a) / b);
    }

    @Override
    protected void onRangeChanged() {
        resetFrames();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movieScene == null) {
            return;
        }

        // The first draw after a reset only starts the load and draws the markers. Thumbnails
        // appear on later draws as the task invalidates the view.
        if (framesState == MovieFramesState.NONE) {
            startThumbnailTask();
        } else {
            drawFrames(canvas);
        }

        float height = getHeight();
        float width = getWidth();

        float start = positionToX(startCue);
        float end = positionToX(endCue);

        canvas.drawLine(start, lineTop, start, height - lineBottomInset, cueLinePaint);
        canvas.drawLine(end, lineTop, end, height - lineBottomInset, cueLinePaint);
        cueRect.set(start, topInset, end, height - bottomInset);
        float rounding = 3 * getContext().getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(cueRect, rounding, rounding, cueRectPaint);

        if (dragType == DragType.START_CUE) {
        }

        // This is the same x at which the thumbnail strip begins when scrollOffsetPx is zero.
        float xOffset = width / 2 + edgePadding;
        canvas.drawLine(xOffset, 0, xOffset, height, centerLinePaint);
    }


    @Override
    protected void onScrolled(float zeroToOneValue) {
        if (changeListener != null) {
            changeListener.onStartChanged(zeroToOneValue);
        }
    }

    /**
     * Every slot gets the same width, (view width - 2 * edgePadding) * zoom / count. For example,
     * a width of 1000, edgePadding of 10, zoom of 2 and 20 frames gives 98 px per slot, laid out
     * rightward from the center plus the scroll offset.
     */
    private void drawFrames(Canvas canvas) {
        final int numFrames = frames.length;
        if (numFrames == 0) {
            return;
        }
        float r = getWidth();
        float xOffset = r / 2 + edgePadding + scrollOffsetPx;
        float frameWidth = ((r - edgePadding * 2) * zoom) / numFrames;
        // An empty slot repeats the nearest loaded bitmap to its left, so gaps don't show while
        // loading. Slots before the first loaded bitmap stay blank.
        Bitmap oldBitmap = null;
        for (int i = 0; i < frames.length; i++) {
            Bitmap bitmap = frames[i];
            if (bitmap != null) {
                oldBitmap = bitmap;
            }
            if (oldBitmap != null) {
                float left = frameWidth * i + xOffset;
                float right = left + frameWidth;
                // The bottom edge comes from the bitmap's own height, which is the requested
                // square frame size.
                cueRect.set(left, topInset, right, topInset + oldBitmap.getHeight());
                canvas.drawBitmap(oldBitmap, null, cueRect, framePaint);
            }
        }
    }

    /**
     * Leaves frameTimes unchanged when there are no segments or more than 100 of them.
     */
    private void loadFrameTimes() {
        DPVideoClip movieClip = movieScene.getVideo();
        MP4Data.Sample[] sampleTable = movieClip.getSegments();
        if (sampleTable == null) {
            return;
        }
        if (sampleTable.length > 100) {
            return;
        }
        double duration = movieClip.getFullSegment().getSeconds();
        float[] times = new float[sampleTable.length];
        for (int t = 0; t < sampleTable.length; t++) {
            times[t] = (float) (sampleTable[t].getSeconds() / duration);
        }
        frameTimes = times;
    }

    private void resetFrames() {
        frames = new Bitmap[0];
        framesState = MovieFramesState.NONE;
        invalidate();
    }

    private void cancelThumbnailTask() {
        // Only a running task is cancelled. Passing false lets the current frame finish, and
        // loadFrames stops at its next isCancelled check.
        if (thumbnailTask != null && thumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
            thumbnailTask.cancel(false);
        }
    }

    private void startThumbnailTask() {
        cancelThumbnailTask();
        thumbnailTask = new FrameLoaderTask();
        // Thumbnails are square, sized to the strip's height. For example, a width of 1000 with
        // edgePadding 10 at zoom 1 gives 980, and a height of 120 minus 11 of insets gives 109, so
        // ceil(980 / 109) = 9 frames are fetched.
        float width = (getWidth() - 2 * edgePadding) * zoom;
        int height = (int) (getHeight() - bottomInset - topInset);
        int framesToFetch = divideCeil((int) width, height);
        // A fresh array of the new count replaces the old one before the task publishes into it by
        // index.
        frames = new Bitmap[framesToFetch];
        thumbnailTask.execute(height, framesToFetch);
        framesState = MovieFramesState.PREPARING;
    }

    public void setMovieScene(DPProject project, DPMovieScene scene) {
        this.project = project;
        this.movieScene = scene;
        // For YouTube videos, the widest cue span is capped at the duration limit as a fraction of
        // the video's duration, so a limit of half the video gives 0.5.
        if (movieScene.mVideo.mIsYouTube) {
            float dur = (float) ((double) TimeLimits.MAX_DURATION_MS / movieScene.mVideo.getDuration());
            maxCueSpan = dur;
        }
        loadFrameTimes();
        // Frames of an earlier scene are dropped, so the next draw loads this scene's.
        resetFrames();
    }

    @Override
    protected void onDragFinished(boolean cueMoved) {
        if (changeListener != null) {
            changeListener.onRangeChanged(startCue, endCue);
        }
    }

    @Override
    protected void onEntireMoved(float delta) {
        if (changeListener != null) {
            changeListener.onEndChanged(delta);
        }
    }

    public void notifyZoomChanged() {
        cancelThumbnailTask();
    }

    public void setMovieCueChangeListener(CueChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private static class FrameData {
        public Bitmap bitmap;
        public int index;

        FrameData(int index, Bitmap bitmap) {
            this.index = index;
            this.bitmap = bitmap;
        }
    }

    /**
     * Its two parameters are the frame size in pixels and the frame count. Each bitmap is
     * published as it is loaded, and the result is the whole array. The callbacks run on the main
     * thread, where frames and framesState are changed.
     */
    private class FrameLoaderTask extends AsyncTask<Integer, FrameData, Bitmap[]> {
        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            onFramesReady(bitmaps);
        }

        @Override
        protected void onProgressUpdate(FrameData... values) {
            applyFrame(values);
        }

        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            onFramesCancelled(bitmaps);
        }

        protected void onFramesReady(Bitmap[] bitmaps) {
            frames = bitmaps;
            framesState = MovieFramesState.PREPARED;
            invalidate();
        }

        protected void onFramesCancelled(Bitmap[] bitmaps) {
            // Only the current task resets the state to NONE, so a draw can start loading again
            // after the view's own task was stopped.
            if (thumbnailTask == this) {
                framesState = MovieFramesState.NONE;
            }
            invalidate();
        }

        protected void applyFrame(FrameData... values) {
            FrameData frame = values[0];
            Bitmap bitmap = frame.bitmap;
            int frameIndex = frame.index;
            // Guards against a task whose frame count exceeds the current array, for example after
            // resetFrames replaced it with an empty one.
            if (frameIndex < frames.length) {
                frames[frameIndex] = bitmap;
            }
            invalidate();
        }

        protected Bitmap[] loadFrames(Integer... params) {
            int frameSize = params[0];
            int frameCount = params[1];

            Bitmap[] bitmaps = new Bitmap[frameCount];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(movieScene.getVideo().getPlaybackPath());

            final long duration = movieScene.getDuration();
            for (int i = 0; i < frameCount; i++) {
                if (isCancelled()) {
                    break;
                }
                // The scene duration times 1000 is split into frameCount equal steps, so 8000 with
                // 4 frames gives 0, 2000000, 4000000 and 6000000. These values are passed to
                // getFrameAtTime, which takes microseconds.
                long time = duration * i * 1000 / frameCount;
                // The project's stored frame is used first. Otherwise the closest frame is
                // extracted, center-cropped and scaled to a square, with the full frame recycled,
                // and then saved to the project for later loads.
                Bitmap bitmap = project.getFrame(movieScene, time);
                if (bitmap == null) {
                    Bitmap fullFrame = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                    bitmap = ThumbnailUtils.extractThumbnail(fullFrame, frameSize, frameSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    project.saveFrame(bitmap, movieScene, time);
                }
                publishProgress(new FrameData(i, bitmap));
                bitmaps[i] = bitmap;
            }
            // Frames already loaded are returned even when the release throws.
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            return bitmaps;
        }

        @Override
        protected Bitmap[] doInBackground(Integer... params) {
            return loadFrames(params);
        }
    }
}
