/*
 * Builds and holds one scene's filter chain: the scene's chosen filter feeds a SceneFilter
 * carrying the decoration, video duration and watermark, which may feed an EndingFilter.
 * updateTime pushes a time into the timed stages, and applyTo installs the chain head and rotation
 * on a renderer.
 */
package com.quavovik.pocketvideo.movie;

import android.graphics.Bitmap;

import com.quavovik.pocketvideo.filter.EndingFilter;
import com.quavovik.pocketvideo.filter.FilterManager;
import com.quavovik.pocketvideo.filter.SceneFilter;
import com.quavovik.pocketvideo.model.DPMovieScene;

import jp.narr.gpuimage.filter.GPUImageFilter;
import jp.narr.gpuimage.GPUImagePreview;

public class MovieSceneState
{
    private DPMovieScene scene;
    private SceneFilter sceneFilter;
    private GPUImageFilter filter;
    private EndingFilter filterGroup;

    public MovieSceneState(DPMovieScene scene, boolean usePlaybackTime)
    {
        this.scene = scene;

        FilterManager fm = FilterManager.getInstance();

        filter = fm.createFilter(scene.getFilter());
        Bitmap watermark = fm.getWatermark();

        long durationUs = scene.getVideo().getDuration();

        sceneFilter = new SceneFilter(scene.getDecoration(),
                durationUs, watermark, false);

        filter.addTarget(sceneFilter, 0);

        // Only scenes built with this flag get the EndingFilter stage; the multi-scene manager
        // sets it for the final scene alone.
        if (usePlaybackTime)
        {
            long durationMs = scene.getVideo().getTrimmedDuration();

            filterGroup = new EndingFilter(durationMs, scene.mVideo.mStartTime);

            sceneFilter.addTarget(filterGroup, 0);
        }
    }

    public float getPlaybackRate()
    {
        return scene.getVideo().getAspectRatio();
    }

    public void updateTime(long milliseconds)
    {
        sceneFilter.setTime(milliseconds);

        if (filterGroup != null)
            filterGroup.setTime(milliseconds);
    }

    public void applyTo(GPUImagePreview renderer)
    {
        // Only the head filter is installed; the SceneFilter and EndingFilter are reached through
        // the targets added in the constructor.
        renderer.setFilter(filter);
        renderer.setRotation(scene.getVideo().getEffectiveRotation());
    }
}
