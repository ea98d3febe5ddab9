/*
 * Plays a list of scenes in sequence on a renderer with two input surfaces, using one
 * MovieSceneState per scene built up front. A ScenePlayer decodes on its own thread and calls back
 * when a scene starts, which swaps in that scene's filter chain, shown surface and aspect ratio,
 * and on each frame time, which updates that scene's filters. createRenderer must come first, and
 * startScene needs the surfaces fetched by startPlayback. The listener receives each started
 * index, or -1 for an index past the list.
 */
package com.quavovik.pocketvideo.movie;

import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.quavovik.pocketvideo.model.DPMovieScene;

import java.util.ArrayList;

import jp.narr.gpuimage.GPUImagePreview;

public class MultiSceneMovieManager
{
    private GPUImagePreview renderer;
    private ArrayList<DPMovieScene> scenes;
    private ScenePlayer player;
    private ArrayList<MovieSceneState> sceneStates;

    private boolean playing = false;
    private Surface[] surfaces;

    private SceneChangeListener listener;

    public static interface SceneChangeListener
    {
        public void onSceneChanged(int newIndex);
    }

    public MultiSceneMovieManager(SceneChangeListener listener)
    {
        this.listener = listener;
    }

    private MultiSceneMovieManager self = this;

    private void seekScene(int n, long position)
    {
        sceneStates.get(n).updateTime(position);
    }

    private void startScene(int sceneIndex)
    {
        // pause() blocks until the old player thread has finished, so it has ended before the new
        // player starts.
        if (playing)
            pause();

        // An index past the end reports -1 and leaves playback stopped.
        if (scenes.size() <= sceneIndex)
        {
            listener.onSceneChanged(-1);
            return;
        }

        MovieSceneState state = sceneStates.get(sceneIndex);
        // Applied here for the first frame and again when the player reports the scene start.
        state.applyTo(renderer);

        playing = true;

        player = new ScenePlayer();
        listener.onSceneChanged(sceneIndex);

        ScenePlayer.PlaybackListener callbacks =
                new ScenePlayer.PlaybackListener()
                {
                    @Override
                    public void onSceneStarted(int index, int targetSurface)
                    {
                        apply(index, targetSurface);
                    }

                    @Override
                    public void onPositionChanged(int n, long value)
                    {
                        seekScene(n, value);
                    }
                };

        player.start(scenes, sceneIndex, surfaces, callbacks);
    }

    /**
     * Runs on the player thread through onSceneStarted; targetSurface alternates between 0 and 1
     * from one scene to the next.
     */
    private void apply(int index, int targetSurface)
    {
        MovieSceneState state = sceneStates.get(index);
        state.applyTo(renderer);

        renderer.setShownSurface(targetSurface);

        float rate = state.getPlaybackRate();
        renderer.setAspectRatio(rate);

        listener.onSceneChanged(index);
    }

    private void setScenes(ArrayList<DPMovieScene> scenes)
    {
        // A null list keeps the previous scenes and states.
        if (scenes == null)
            return;

        this.scenes = new ArrayList<DPMovieScene>();
        this.sceneStates = new ArrayList<MovieSceneState>();

        int n = 0;

        for (DPMovieScene scene : scenes)
        {
            // With three scenes only the one at index 2 gets the ending stage.
            boolean isLast = n == scenes.size() - 1;

            this.scenes.add(scene);

            MovieSceneState state = new MovieSceneState(
                    scene, isLast);
            sceneStates.add(state);

            n++;
        }
    }

    public GLSurfaceView.Renderer createRenderer()
    {
        renderer = new GPUImagePreview(true);

        return renderer.getRenderer();
    }

    public void playScene(int index)
    {
        startScene(index);
    }

    public void setViewSize(int width, int height)
    {
        renderer.setViewSize(width, height);
    }

    public void initScenes(ArrayList<DPMovieScene> scenes)
    {
        setScenes(scenes);

        // Without surfaces the scenes are only stored; startPlayback later fetches surfaces and
        // can start them.
        if (surfaces != null)
            startScene(0);
    }

    public void startPlayback(ArrayList<DPMovieScene> scenes,
            int width, int height, boolean start)
    {
        setScenes(scenes);

        renderer.setInputSize(width, height);
        surfaces = renderer.getSurfaces();

        if (this.scenes != null)
            if (start)
                startScene(0);
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void clearSurfaces()
    {
        surfaces = null;
    }

    /**
     * Asks the player thread to end without waiting for it and marks playback stopped; unlike
     * pause(), it returns before the thread finishes.
     */
    public void resume()
    {
        if (!playing)
            return;

        if (player != null)
            player.requestStop();

        playing = false;
    }

    public void pause()
    {
        if (!playing)
            return;

        if (player != null)
            player.stop();

        playing = false;
    }

}
