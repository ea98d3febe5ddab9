/*
 * Lays out the clip-editing panel, which holds a movie cue track with the clip's trim range, a
 * voice over track and one draggable cue line per posted sticker. Edits from these child views
 * come back through the listener methods. Each edit is written into the current DPMovieScene and
 * MovieManager, then passed on to the outer CueChangeListener. Zoom changes are spread so all
 * tracks show the same scale. loadProject must run before any edit callback or rebuildCueLines,
 * because it is the only place movieScene is set.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.movie.MovieManager;
import com.quavovik.pocketvideo.sticker.DPPostedSticker;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.TimeLimits;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for the movie cue view and for each sticker cue line, so every range and
 * sticker edit arrives here first.
 */
public class CueAdjustmentView extends RelativeLayout implements MovieCueView.CueChangeListener,
                                                                 WidgetCueLineView.CueLineListener {
    /**
     * Callbacks for the owner of this panel; each one fires after this view has already applied
     * the matching change to the scene or to playback.
     */
    public interface CueChangeListener {
        void onRangeChanged(float start, float end);
        void onStickerMoved(DPPostedSticker sticker, float start, float end);
        void onCueSeek(float cueTime);
        void onPlaybackPosition(float cueTime);
    }

    /**
     * Holds one line per posted sticker, in the scene's sticker order, so list index i can
     * identify which line started a zoom.
     */
    private List<WidgetCueLineView> cueLines = new ArrayList<>();
    /**
     * Says whether this view's own layout height is the expanded or the collapsed value; the cue
     * point button and expandCuePoints both change it.
     */
    private boolean cuePointsExpanded = false;
    private CueChangeListener cueChangeListener = null;

    /**
     * True means playback is taken to be running and the button shows pause; because it starts
     * true, the first press calls pause.
     */
    private boolean playing = true;
    private MovieManager movieManager;
    private float playingPosition = 0;
    private boolean youTubeClip = false;

    /**
     * Pixel heights worked out once from 200 dp and 30 dp for the current screen density.
     */
    private int expandedHeight;
    private int collapsedHeight;

    private MovieCueView movieCueView;
    private VoiceOverView voiceOverView;
    private PushableImageView cuePointButton;
    private DragLinearLayout cuePointsList;
    private PushableImageView playbackButton;
    private DPMovieScene movieScene;

    public CueAdjustmentView(Context context) {
        this(context, null);
    }

    public CueAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_cue_adjustment, this);

        expandedHeight = DensityUtils.dpToPx(getContext(), 200);
        collapsedHeight = DensityUtils.dpToPx(getContext(), 30);

        movieCueView = (MovieCueView) findViewById(R.id.areaSelector);
        movieCueView.setMovieCueChangeListener(this);
        // Zoom that starts on the movie cue view goes only to the other tracks, since the view
        // that raised it already has that zoom.
        movieCueView.setZoomListener(new ZoomListener() {
            @Override
            public void onZoomChanged(float zoom) {
                applyCueZoom(zoom);
            }

            @Override
            public void onZoomFinished() {
            }
        });

        cuePointButton = (PushableImageView) findViewById(R.id.cuepoint_btn);
        cuePointButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the height from the parent's RelativeLayout params and sets them back so
                // the new height is laid out.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                if (cuePointsExpanded) {
                    lp.height = collapsedHeight;
                    cuePointsExpanded = false;
                    cuePointButton.setImageResource(R.drawable.open_cuepoints);
                } else {
                    lp.height = expandedHeight;
                    cuePointsExpanded = true;
                    cuePointButton.setImageResource(R.drawable.close_cuepoints);
                }
                setLayoutParams(lp);
            }
        });

        cuePointsList = (DragLinearLayout) findViewById(R.id.cuePointsList);
        cuePointsList.setContainerScrollView((ScrollView) findViewById(R.id.cuePoints));
        // The list reorders its rows itself, so the scene's stickers must be swapped by the same
        // positions to keep row i matched to sticker i.
        cuePointsList.setOnViewSwapListener(new DragLinearLayout.ViewSwapListener() {
            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                // Mirror the swap in the scene's sticker order
                movieScene.getDecoration().replaceSticker(firstPosition, secondPosition);
            }
        });

        playbackButton = (PushableImageView) findViewById(R.id.playback_btn);
        playbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no manager set, a press does nothing, and the icon and playing flag stay as
                // they are.
                if (movieManager != null) {
                    if (playing) {
                        movieManager.pause();
                        showPlayButton();
                    } else {
                        movieManager.play();
                        showPauseButton();
                    }
                }
            }
        });

        voiceOverView = (VoiceOverView) findViewById(R.id.voiceOver);
        // Zoom that starts on the voice over track is applied to every track, including the voice
        // over itself.
        voiceOverView.setZoomListener(new ZoomListener() {
            @Override
            public void onZoomChanged(float zoom) {
                applyZoomToAll(zoom);
            }

            @Override
            public void onZoomFinished() {
            }
        });
    }

    /**
     * Applies zoom that started on cue line lineIndex: the movie cue view, the voice over and
     * every other line get it, and the source line is skipped.
     */
    private void applyZoomExceptCue(int lineIndex, float zoom) {
        movieCueView.setZoom(zoom);
        for (int i = 0; i < cueLines.size(); i++) {
            if (i != lineIndex)
                cueLines.get(i).setZoom(zoom);
        }
        voiceOverView.setZoom(zoom);
    }

    private void applyCueZoom(float zoom) {
        for (WidgetCueLineView cueLine : cueLines) {
            cueLine.setZoom(zoom);
        }
        voiceOverView.setZoom(zoom);
    }

    private void applyZoomToAll(float zoom) {
        movieCueView.setZoom(zoom);
        for (WidgetCueLineView cueLine : cueLines) {
            cueLine.setZoom(zoom);
        }
        voiceOverView.setZoom(zoom);
    }

    private void resetCueSelector() {
        movieCueView.refresh();
    }

    public void showPlayButton() {
        playing = false;
        playbackButton.setImageResource(R.drawable.play_btn);
    }

    /**
     * Negative positions are ignored, so every track keeps showing its previous playback marker.
     */
    public void setPlayingPosition(float position) {
        if (position >= 0) {
            playingPosition = position;
            movieCueView.setPlayingPosition(playingPosition);
            voiceOverView.setPlayingPosition(position);

            for (WidgetCueLineView cueLine : cueLines) {
                cueLine.setPlayingPosition(playingPosition);
            }
        }
    }

    /**
     * Stores the range as the clip's trim before refreshTrim runs, so the manager reloads the new
     * values.
     */
    @Override
    public void onRangeChanged(float start, float end) {
        DPVideoClip video = movieScene.getVideo();
        video.setTrim(start, end);
        if (movieManager != null) {
            movieManager.refreshTrim();
        }

        if (cueChangeListener != null) {
            cueChangeListener.onRangeChanged(start, end);
        }
    }

    /**
     * Updates only the voice over track and leaves the movieScene field unchanged.
     */
    public void setScene(DPMovieScene movieScene) {
        voiceOverView.loadScene(movieScene);
    }

    /**
     * Turns the clip's millisecond start and end into fractions of its duration and loads them
     * into the cue and voice over tracks. It then builds one cue line per sticker.
     */
    public void loadProject(DPProject project, DPMovieScene movieScene) {
        this.movieScene = movieScene;
        DPVideoClip video = this.movieScene.getVideo();

        // Load ranges and cue points
        long duration = video.getDuration();
        // Example: with mStartTime 2000, mEndTime 8000 and duration 10000, start is 0.2 and end is
        // 0.8.
        float start = video.mStartTime / (float) duration;
        float end = video.mEndTime / (float) duration;

        if (video.mIsYouTube) {
            youTubeClip = true;
            if (cuePointButton != null) {
                cuePointButton.setVisibility(INVISIBLE);
            }
            // Caps a long YouTube clip so the range spans at most MAX_DURATION_MS past its start,
            // even if mEndTime lies further out.
            if (duration > TimeLimits.MAX_DURATION_MS) {
                end = (video.mStartTime + TimeLimits.MAX_DURATION_MS) / (float) duration;
            }
        }

        movieCueView.setCueRange(start, end);
        movieCueView.setMovieScene(project, this.movieScene);

        voiceOverView.setRange(start, end);
        voiceOverView.setScene(movieScene);

        rebuildCueLines();
    }

    /**
     * Writes the sticker's new time range into the scene's decoration first, then tells the owner.
     */
    @Override
    public void onStickerRangeChanged(DPPostedSticker sticker, float start, float end) {
        movieScene.getDecoration().setStickerTimeRange(sticker, start, end);
        if (cueChangeListener != null) {
            cueChangeListener.onStickerMoved(sticker, start, end);
        }
    }

    public void showPauseButton() {
        playing = true;
        playbackButton.setImageResource(R.drawable.pause_btn);
    }

    /**
     * Moving the start pauses playback if it is running and updates the button, then reports the
     * start as a seek target.
     */
    @Override
    public void onStartChanged(float start) {
        if(playing) {
            if (movieManager != null) {
                movieManager.pause();
            }
            showPlayButton();
        }

        if (cueChangeListener != null) {
            cueChangeListener.onCueSeek(start);
        }
    }

    /**
     * Leaves the button showing play and expands the panel so the cue lines become visible.
     */
    public void showCueArea() {
        showPlayButton();

        voiceOverView.setVisibility(View.VISIBLE);
        expandCuePoints();
    }

    /**
     * Seeks the manager to the new end so the user sees that frame, pauses if playback was
     * running, then reports the end as the playback position.
     */
    @Override
    public void onEndChanged(float end) {
        if (movieManager != null) {
            movieManager.seekTo(end, true);
        }

        if(playing) {
            if (movieManager != null) {
                movieManager.pause();
            }
            showPlayButton();
        }

        if (cueChangeListener != null) {
            cueChangeListener.onPlaybackPosition(end);
        }
    }

    public void resetPlayback() {
        voiceOverView.startRecordingUi();
        showPauseButton();
    }

    /**
     * Calls setLayoutParams even when already expanded; only the height, flag and icon are skipped
     * in that case.
     */
    public void expandCuePoints() {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        if (!cuePointsExpanded) {
            lp.height = expandedHeight;
            cuePointsExpanded = true;
            cuePointButton.setImageResource(R.drawable.close_cuepoints);
        }
        setLayoutParams(lp);
    }

    /**
     * Clears both the line list and the child views before adding new ones, so index i in
     * cueLines, the row order and the sticker list all stay matched.
     */
    public void rebuildCueLines() {
        cueLines.clear();
        cuePointsList.removeAllViews();

        ArrayList<DPPostedSticker> stickers = movieScene.getDecoration().getPostedStickers();
        for (int i = 0; i < stickers.size(); i++) {
            final DPPostedSticker sticker = stickers.get(i);
            // Captured per line so its zoom listener can skip itself in applyZoomExceptCue.
            final int index = i;
            final WidgetCueLineView cueLineView = new WidgetCueLineView(getContext(), sticker, this,
                    new ZoomListener() {
                        @Override
                        public void onZoomChanged(float zoom) {
                            applyZoomExceptCue(index, zoom);
                        }

                        @Override
                        public void onZoomFinished() {
                            // When a cue line finishes zooming, the movie cue view redraws at its
                            // current state.
                            resetCueSelector();
                        }
                    });
            // The line's handle view is the part the user drags to reorder the row.
            cuePointsList.addDragView(cueLineView, cueLineView.getViewHandler());
            cueLines.add(cueLineView);
        }
    }

    public void clearCueSelection() {
        movieCueView.notifyZoomChanged();
    }

    public void setCueChangeListener(CueChangeListener cueChangeListener) {
        this.cueChangeListener = cueChangeListener;
    }

    public void setMovieManager(MovieManager movieManager) {
        this.movieManager = movieManager;
    }
}
