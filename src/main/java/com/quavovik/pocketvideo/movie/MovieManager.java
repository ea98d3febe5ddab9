/*
 * Previews a single scene: a MoviePlayer decodes the scene into the renderer's first input
 * surface, and frames pass through the chosen filter into a SceneFilter that draws the scene's
 * decoration and watermark. Playback begins once both a scene and a surface exist, started by
 * whichever of setScene or onSurfaceCreated runs second, and play() after stop() builds a new
 * player. Each position report updates the SceneFilter time and, after setActive(true), is posted
 * on the default EventBus. Volume, seek and pause calls reach the player only while one exists.
 */
package com.quavovik.pocketvideo.movie;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.quavovik.pocketvideo.events.MoviePlayPositionChangedEvent;
import com.quavovik.pocketvideo.filter.FilterManager;
import com.quavovik.pocketvideo.filter.SceneFilter;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.ProjectManager;

import org.greenrobot.eventbus.EventBus;

import jp.narr.gpuimage.filter.GPUImageFilter;
import jp.narr.gpuimage.GPUImagePreview;

/**
 * Drives the single-scene preview and owns the renderer, the filter chain and one MoviePlayer.
 * getRenderer() must run first, because most methods use the renderer without a null check.
 */
public class MovieManager
{
    private static String TAG = "OnlineMovieManager";

    private boolean postEvents = false;
    private Surface surface;
    private MoviePlayer playbackController;
    private DPMovieScene scene;
    private GPUImagePreview renderer;
    private GPUImageFilter filter;
    private SceneFilter sceneFilter;

    /**
     * Called from the player callback and also from seekTo and setVoiceOverEnabled, so decoration
     * timing follows seeks even when no player is running.
     */
    private void onPlaybackPosition(long playbackMs)
    {
        sceneFilter.setTime(playbackMs);

        if (postEvents)
        {
            // The posted value is the incoming one divided by 1000 with integer truncation:
            // 2500000 becomes 2500, and 2999 becomes 2.
            long durationMs = playbackMs / 1000;
            EventBus.getDefault().post(new MoviePlayPositionChangedEvent(durationMs));
        }
    }

    /**
     * Requires bindScene to have run, since the new filter is linked to the existing sceneFilter
     * instead of a new one.
     */
    private void setFilter(GPUImageFilter filter)
    {
        filter.addTarget(sceneFilter, 0);
        renderer.setFilter(filter);

        this.filter = filter;
    }

    /**
     * Creates a fresh MoviePlayer on every call; setScene and onSurfaceCreated call it only once
     * both scene and surface are set.
     */
    private void startPlayback()
    {
        float rate = scene.getVideo().getAspectRatio();
        renderer.setAspectRatio(rate);

        playbackController = new MoviePlayer();

        playbackController.start(scene, surface, true,
                new MoviePlayer.TimeListener()
                {
                    @Override
                    public void onPositionChanged(long time)
                    {
                        onPlaybackPosition(time);
                    }
                });
    }

    /**
     * Each call replaces the renderer, so filters and sizes set on an earlier renderer do not
     * carry over.
     */
    public GLSurfaceView.Renderer getRenderer()
    {
        renderer = new GPUImagePreview(false);

        return renderer.getRenderer();
    }

    public void setVideoVolume(float volume)
    {
        if (playbackController != null)
            playbackController.setVolume(volume);
    }

    public void seekTo(float progress, boolean isBackground)
    {
        double duration = scene.getDuration();
        // Duration times progress is truncated before scaling by 1000: duration 8000 and progress
        // 0.25 give 2000, then 2000000.
        long positionUs = (long) (duration * progress) * 1000;

        if (playbackController != null)
            playbackController.seek(positionUs, isBackground);

        onPlaybackPosition(positionUs);
    }

    public void setFilter(int index)
    {
        GPUImageFilter filter = FilterManager.getInstance().createFilter(index);
        setFilter(filter);
    }

    public void setOutputSize(int width, int height)
    {
        renderer.setViewSize(width, height);
    }

    public void setScene(DPMovieScene scene)
    {
        this.scene = scene;

        int index = 0;

        if (scene != null)
            index = scene.getFilter();

        // Assigned before bindScene, which links the new SceneFilter to this field and installs it
        // on the renderer.
        filter = FilterManager.getInstance().createFilter(index);

        bindScene(scene);

        // Rotation comes from the stored scene's video, so the scene argument must not be null
        // here.
        int rotation = this.scene.getVideo().getEffectiveRotation();

        renderer.setRotation(rotation);

        // Without a surface, playback is deferred until onSurfaceCreated().
        if (surface != null)
            startPlayback();
    }

    public void setActive(boolean postEvents)
    {
        this.postEvents = postEvents;
    }

    public void onSurfaceCreated()
    {
        // The renderer input size follows the current project's output size, not the scene's video
        // size.
        DPProject project = ProjectManager.getInstance().getCurrentProject();
        int width = project.getOutputWidth();
        int height = project.getOutputHeight();

        renderer.setInputSize(width, height);
        surface = renderer.getSurfaces()[0];

        // A surface recreated while a player still exists does not start a second player.
        if (scene != null && playbackController == null)
            startPlayback();
    }

    public void setVoiceOverVolume(float volume)
    {
        if (playbackController != null)
            playbackController.setVoiceOverVolume(volume);
    }


    public void bindScene(DPMovieScene scene)
    {
        Bitmap watermark = FilterManager.getInstance().getWatermark();
        // The end time comes from the stored scene while the decoration comes from the argument,
        // so setScene's assignment must happen first.
        long endTime = this.scene.getVideo().getDuration();

        sceneFilter = new SceneFilter(scene.getDecoration(), endTime,
                watermark, true);
        sceneFilter.setPreviewMode(true);

        filter.addTarget(this.sceneFilter, 0);
        renderer.setFilter(filter);
    }

    public void setVoiceOverEnabled(boolean isBackground)
    {
        double seconds = (double) scene.mVideo.getStartTimeUs() / 1000;
        // The start time is divided by 1000, truncated, then multiplied back: 1234567 gives
        // 1234000, dropping the remainder below 1000.
        long positionUs = (long) seconds * 1000;

        if (playbackController != null)
            playbackController.resetPosition(isBackground);

        onPlaybackPosition(positionUs);
    }

    /**
     * Only the reference is dropped. The next onSurfaceCreated() fetches a new surface and starts
     * playback only if no player exists.
     */
    public void onSurfaceDestroyed()
    {
        surface = null;
    }

    public void setRecording(boolean state)
    {
        if (playbackController != null)
            playbackController.setFinished(state);
    }

    /**
     * True only between onSurfaceCreated and onSurfaceDestroyed.
     */
    public boolean needsRefresh()
    {
        return surface != null;
    }

    /**
     * The controller is cleared, so a later play() builds a new player.
     */
    public void stop()
    {
        if (playbackController != null)
        {
            playbackController.stop();
            playbackController = null;
        }
    }

    public void pause()
    {
        if (playbackController != null)
            playbackController.suspend();
    }

    /**
     * With no player, for example after stop(), this starts a new one.
     */
    public void play()
    {
        if (playbackController != null)
            playbackController.resume();
        else
            startPlayback();
    }

    public void refreshTrim()
    {
        if (playbackController != null)
        	playbackController.restartClip();
    }

    public void removeVoiceOver()
    {
        if (playbackController != null)
            playbackController.pause();
    }

    public void reloadVoiceOver()
    {
        if (playbackController != null)
            playbackController.prepareVoiceOver();
    }
}
