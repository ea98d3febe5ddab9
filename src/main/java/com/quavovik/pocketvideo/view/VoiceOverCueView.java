/*
 * Draws a voice-over cue as a block across the scene's timeline, in red while recording and in a
 * light colour with a line at the view's middle once a voice-over exists. Cue positions are
 * fractions of the scene duration and are mapped to pixels by positionToX.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.quavovik.pocketvideo.model.DPMovieScene;

public class VoiceOverCueView extends BaseCueView {
    private static String logTag = "VoiceOverCueView";

    private Paint strokePaint;
    private Paint recordingPaint;
    private Paint voiceOverPaint;
    private RectF cueRect;

    /**
     * cueStart, cueEnd and cueLength are fractions of the scene duration, not times.
     */
    private float cueStart = 0;
    private float cueEnd = 0;
    private float cueLength = 0;
    private boolean hasVoiceOver = false;
    private boolean recording = false;

    public VoiceOverCueView(Context context) {
        this(context, null);
    }

    public VoiceOverCueView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        edgePadding = 3*density;

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1*density);

        recordingPaint = new Paint();
        recordingPaint.setColor(Color.parseColor("#FC1D1D"));

        voiceOverPaint = new Paint();
        voiceOverPaint.setColor(Color.parseColor("#CDFAFA"));

        cueRect = new RectF();
    }

    @Override
    public void setCueRange(float startCue, float endCue) {
        this.startCue = startCue;
        this.endCue = endCue;
        invalidate();
    }

    public void playVoiceOver(DPMovieScene scene){
        recording = false;
        if (scene.mVoiceOver!=null){
            hasVoiceOver = true;
            // The length is the voice-over duration divided by the scene duration; for example
            // 2000 over 8000 gives 0.25, so a cueStart of 0.5 ends at 0.75.
            cueLength = (float)((double)scene.mVoiceOver.getDuration() / scene.getDuration());
            cueEnd = cueStart+cueLength;

            // The same example trims the voice-over to 4000 through 6000, starting at the scene
            // time matching cueStart.
            long posMS = (long)(scene.getDuration()*cueStart);
            scene.mVoiceOver.setTrimRange(posMS, posMS+scene.mVoiceOver.getDuration());
        }

        invalidate();
    }

    public void notifyZoomChanged() {
        hasVoiceOver = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float height = getHeight();
        // The middle of the view plus edgePadding, which the recording block grows to and the
        // stroke line marks.
        float x = (getWidth()/2.0f)+edgePadding;
        float startX = positionToX(cueStart);
        float endX = positionToX(cueEnd);

        if (recording) {
            cueRect.set(startX, 0, x, height);
            canvas.drawRoundRect(cueRect, 0, 0, recordingPaint);
        }else if (hasVoiceOver){
            cueRect.set(startX, 0, endX, height);
            canvas.drawRoundRect(cueRect, 0, 0, voiceOverPaint);
            canvas.drawLine(x, 0, x, height, strokePaint);
        }
    }

    /**
     * Starting a recording anchors cueStart at the current playPosition; stopping one leaves it in
     * place.
     */
    public void setRecordingState(boolean record) {
        recording = record;
        if (recording){
            cueStart = playPosition;
        }
    }

    public void setScene(DPMovieScene inScene) {
        if (inScene.mVoiceOver!=null){
            hasVoiceOver = true;
            cueLength = (float)((double)inScene.mVoiceOver.getDuration() / inScene.getDuration());
            // The start fraction divides the voice-over's getStartTimeUs value by the scene's
            // getDurationMillis value. A scene without a voice-over leaves all cue state
            // unchanged.
            cueStart = (float)((double)inScene.mVoiceOver.getStartTimeUs() / inScene.getDurationMillis());
            cueEnd = cueStart+cueLength;
            invalidate();
        }
    }
}
