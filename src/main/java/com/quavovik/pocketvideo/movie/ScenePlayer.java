/*
 * Plays a sequence of scenes on a background thread, wrapping from the last scene to the first
 * until a stop is requested. Each scene's video is decoded by a TrackDecoder onto one of two
 * surfaces while the next scene's decoder is opened on the other surface and advanced in the same
 * loop, then carried over as the current decoder. Clip audio, background music that can span
 * scenes sharing it, and an overlapping voice-over are played alongside and faded near each
 * scene's end. The listener gets each scene start and frame time, and stop() waits on FrameSync
 * until the thread exits.
 */
package com.quavovik.pocketvideo.movie;

import android.media.MediaPlayer;
import android.view.Surface;

import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class ScenePlayer
{
    private ArrayList<DPMovieScene> scenes;
    private Surface[] surfaces;
    /**
     * Written by requestStop from other threads and read by the play thread between frames and
     * between scenes.
     */
    private volatile boolean stopRequested;
    /**
     * Keeps counting past the scene count; the play loop takes it modulo the list size for the
     * scene and modulo 2 for the surface.
     */
    private int sceneIndex = 0;
    private PlaybackListener listener;
    private FrameSync frameSync = new FrameSync();
    /**
     * Decoder for the upcoming scene, opened and advanced during the previous scene and taken over
     * at the next iteration.
     */
    private TrackDecoder pendingDecoder = null;
    private long sceneStartSec;
    double sceneDuration;

    private static class FrameSync
    {
        private final Object lock = new Object();
        private boolean ready = false;

        public void signal()
        {
            synchronized (lock)
            {
                // A second signal before anyone waits is only logged, so at most one wake-up is
                // stored.
                if (ready)
                    Logger.debug(this, "already ended");
                else
                {
                    ready = true;
                    lock.notifyAll();
                }
            }
        }

        public void await()
        {
            synchronized (lock)
            {
                while (!ready)
                    try
                    {
                        // Waits in 3-second slices, logging each timeout but continuing until
                        // ready is set.
                        lock.wait(3000);
                        if (!ready)
                            Logger.error(this, "frame wait timed out");
                    } catch (InterruptedException e)
                    {
                        // An interrupt aborts the wait as an unchecked exception in the stopping
                        // thread.
                        throw new RuntimeException(e);
                    }

                ready = false;
            }
        }
    }

    public static interface PlaybackListener
    {
        public void onSceneStarted(int n, int targetSurface);

        public void onPositionChanged(int index, long timeUs);
    }

    // volume factor that falls from 1 to 0 over the last part of the current clip
    private float computeFadeVolume(long timeUs, float duration)
    {
        // Worked: timeUs 9500000 becomes 9500; with sceneStartSec 0 and sceneDuration 10000 the
        // remaining time is 0.5, so a fade length of 2.0 yields 0.25 while 0.1 yields 1.0.
        timeUs /= 1000;
        double scenePosition = timeUs - sceneStartSec;
        double timeRemaining = (sceneDuration - scenePosition) / 1000.0;
        if (timeRemaining < 0)
            timeRemaining = 0;

        // The fade length is the smaller of sceneDuration and duration; when it is 0 the check
        // below fails and 1.0 is returned, so no division by zero occurs.
        double fadeLen = sceneDuration < duration ? (float) sceneDuration : duration;

        if (timeRemaining < fadeLen)
            return (float) (timeRemaining / fadeLen);

        return 1.0f;
    }

    private boolean hasOverlappingVoiceOver(DPMovieScene scene)
    {
        long videoStart = scene.getVideo().getStartTimeUs();
        long videoEnd = scene.getVideo().getEndTimeUs();

        // A negative start counts as the clip start, and a missing end is derived from the trimmed
        // duration times 1000.
        if (videoStart <= 0)
            videoStart = 0;

        if (videoEnd <= 0)
            videoEnd = videoStart + (scene.getVideo().getTrimmedDuration() * 1000);

        if (scene.mVoiceOver != null)
        {
            long voiceStart = scene.mVoiceOver.getStartTimeUs();
            long voiceEnd = scene.mVoiceOver.getEndTimeUs();

            // Ranges must truly intersect: video 0 to 5000000 and voice 4000000 to 6000000
            // overlap, but a voice starting exactly at 5000000 does not.
            if (voiceStart < videoEnd && voiceEnd > videoStart)
                return true;
        }

        return false;
    }

    private void playLoop() throws IOException
    {
        MediaPlayer music = null;
        MediaPlayer voiceOver = null;

        do
        {
            System.gc();
            // With three scenes starting at index 2, sceneIndex 2 plays scene 2 on surface 0 and
            // sceneIndex 3 plays scene 0 on surface 1.
            int index = sceneIndex % scenes.size();
            int targetSurface = sceneIndex % 2;
            boolean isLast = index == scenes.size() - 1;

            // Notified before decoding so the renderer shows this scene's surface and filters from
            // its first frame.
            listener.onSceneStarted(index, targetSurface);

            DPMovieScene scene = scenes.get(index);
            DPVideoClip videoClip = scene.getVideo();

            String path = videoClip.getPlaybackPath();

            sceneStartSec = videoClip.mStartTime;
            if (sceneStartSec < 0)
                sceneStartSec = 0;
            sceneDuration = videoClip.getTrimmedDuration();

            boolean hasCurrent = false;
            Surface currentSurface = surfaces[targetSurface];
            TrackDecoder current;

            // The previous iteration already opened and created this decoder on the surface that
            // is now current, so it is only taken over.
            if (pendingDecoder != null)
            {
                hasCurrent = true;
                current = pendingDecoder;
                pendingDecoder = null;
            }
            else
            {
                current = new TrackDecoder(path, currentSurface);
                current.setRange(videoClip.getStartTimeUs(), videoClip.getEndTimeUs());
            }

            AudioPlayer clipAudio = new AudioPlayer(path);
            clipAudio.setRange(videoClip.getStartTimeUs(),
                    videoClip.getEndTimeUs());
            clipAudio.setVolume(scene.getVideo().mAudioVolume);

            // After the last scene this wraps to the first, so a decoder for scene 0 is prepared
            // even then.
            int nextIndex = (sceneIndex + 1) % scenes.size();
            DPMovieScene nextScene = scenes.get(nextIndex);
            DPVideoClip nextClip = nextScene.getVideo();
            String nextPath = nextClip.getPlaybackPath();
            int nextSurface = (sceneIndex + 1) % 2;

            Surface nextSfc = surfaces[nextSurface];
            TrackDecoder next = new TrackDecoder(nextPath, nextSfc);
            next.setRange(nextClip.getStartTimeUs(), nextClip.getEndTimeUs());

            // Music carried over from the previous scene keeps playing; on a setup failure it is
            // released and tried again in the next scene.
            if (scene.mMusic != null && music == null)
            {
                music = new MediaPlayer();
                try
                {
                    music.setDataSource(scene.mMusic.mFilePath);
                    float volume = scene.mMusic.mAudioVolume;
                    music.setVolume(volume, volume);
                    music.prepare();
                    // MediaPlayer.seekTo takes milliseconds, so sceneOffset is used in that unit.
                    music.seekTo((int) scene.mMusic.sceneOffset);
                } catch (IOException e)
                {
                    Logger.errorWithThrowable(this, "music player setup failed", e);
                    music.release();
                    music = null;
                }
            }

            if (hasOverlappingVoiceOver(scene))
            {
                if (voiceOver == null)
                {
                    voiceOver = new MediaPlayer();
                    try
                    {
                        voiceOver.setDataSource(scene.mVoiceOver.getPath());
                        voiceOver.setVolume(1, 1);
                        float volume = scene.mVoiceOver.getVolume();
                        voiceOver.setVolume(volume, volume);
                        voiceOver.prepare();
                        voiceOver.setLooping(false);
                    } catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        Logger.errorWithThrowable(this, "Voice Over player setup failed", e);
                        voiceOver = null;
                    }
                }
            }
            else if (voiceOver != null)
            {
                try
                {
                    voiceOver.stop();
                    voiceOver.release();
                } catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                voiceOver = null;
            }

            // Extractors are opened and decoders created for both scenes before any audio starts.
            if (!hasCurrent)
                current.openExtractor();

            if (!clipAudio.prepare())
                clipAudio = null;

            next.openExtractor();

            if (!hasCurrent)
                current.createDecoder();

            next.openExtractor();
            next.createDecoder();

            if (clipAudio != null)
                clipAudio.start();
            if (music != null)
                music.start();

            boolean voicePlaying = false;

            // Each pass advances the next scene's decoder without blocking, then polls the current
            // one with a 10 ms timeout; t is negative when no frame came out.
            while (!stopRequested)
            {
                next.renderFrame();
                long t = current.pollFrameTime();

                boolean executeFade = false;
                float timeRemaining = 1f;

                if (t >= 0)
                {
                    listener.onPositionChanged(index, t);

                    if (voiceOver != null && !voicePlaying)
                    {
                        long vt = scene.mVoiceOver.getStartTimeUs();
                        // Worked: a voice-over start of 2000000 against a frame at 3500000 gives
                        // -1500000, so playback seeks 1500 ms into it; a start of 5000000 at frame
                        // 3000000 waits for later frames.
                        long voiceDelay = vt - t;
                        long seekNs = 0;
                        if (voiceDelay < 0)
                        {
                            seekNs = -voiceDelay;
                            voiceDelay = 0;
                        }

                        if (voiceDelay == 0)
                        {
                            voiceOver.seekTo((int) (seekNs / 1000));
                            voiceOver.start();
                            voicePlaying = true;
                        }
                    }

                    // The last scene fades over 2.0 and other scenes over 0.1, in the units
                    // computeFadeVolume compares against.
                    float duration = isLast ? 2.0f : 0.1f;
                    timeRemaining = computeFadeVolume(t, duration);
                    executeFade = timeRemaining < 1f;
                }

                if (executeFade)
                {
                    // Music fades only in the last scene, since elsewhere it may continue into the
                    // next scene.
                    if (isLast && scene.mMusic != null && music != null)
                    {
                        float volume = scene.mMusic.mAudioVolume * timeRemaining;
                        music.setVolume(volume, volume);
                    }

                    if (clipAudio != null)
                        clipAudio.setVolume(scene.getVideo().mAudioVolume * timeRemaining);

                    if (voiceOver != null)
                    {
                        float volume = scene.mVoiceOver.getVolume() * timeRemaining;
                        voiceOver.setVolume(volume, volume);
                    }
                }

                if (current.isOutputDone())
                    break;
            }

            current.release();

            if (clipAudio != null)
                clipAudio.requestStop();

            // Music keeps playing into the next scene only when not stopping, not on the final
            // index, and the next scene has the same music.
            boolean releaseMusic = music != null
                    && (stopRequested || index == scenes.size() - 1 || !scene.hasSameMusic(nextScene));

            if (releaseMusic)
            {
                try
                {
                    music.stop();
                    music.release();
                } catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }

                music = null;
            }

            // The voice-over player is released at the end of every scene and set up again for the
            // next one if its voice-over overlaps.
            if (voiceOver != null)
            {
                try
                {
                    voiceOver.stop();
                    voiceOver.release();
                } catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }

                voiceOver = null;
            }

            sceneIndex++;
            // The advanced decoder for the next scene becomes the current one in the next pass.
            pendingDecoder = next;

        } while (!stopRequested);

        // After a stop the prepared but unused decoder is released before stop() is woken.
        pendingDecoder.release();
        pendingDecoder = null;
        frameSync.signal();
    }

    public void requestStop()
    {
        stopRequested = true;
    }

    public void start(ArrayList<DPMovieScene> scenes,
            int startIndex, Surface[] surfaces, PlaybackListener callbacks)
    {
        this.scenes = scenes;
        this.surfaces = surfaces;
        this.listener = callbacks;
        this.sceneIndex = startIndex;

        Runnable startTask = new Runnable()
        {
            public void run()
            {
                try
                {
                    playLoop();
                } catch (IOException e)
                {
                    Logger.errorWithThrowable(this, "MediaCodec error", e);
                    // stop() waits for this signal, which playLoop sends only when it ends normally.
                    frameSync.signal();
                }
            }
        };

        new Thread(startTask, "video play thread").start();
    }

    /**
     * Blocks the caller until the play thread signals that it has ended.
     */
    public void stop()
    {
        requestStop();
        frameSync.await();
    }
}
