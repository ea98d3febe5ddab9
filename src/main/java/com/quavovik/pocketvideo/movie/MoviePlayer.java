/*
 * Plays one DPMovieScene by coordinating a VideoRenderer, an AudioPlayer for the clip's own sound,
 * and MediaPlayer instances for looping music and an optional voice-over. start must run first,
 * since it stores the scene and creates the renderer that every other method uses. Seek, pause,
 * restart and the end of a loop each reposition the music by the scene's music offset and
 * re-prepare the voice-over, which resets it to not started. The renderer's ticks then start the
 * voice-over once playback reaches its start time.
 */
package com.quavovik.pocketvideo.movie;

import android.media.MediaPlayer;
import android.view.Surface;

import com.quavovik.pocketvideo.events.FinishRecordingEvent;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

public class MoviePlayer {
    private static String TAG = MoviePlayer.class.getSimpleName();

    /**
     * Callback that receives the current playback position.
     */
    public interface TimeListener {
        void onPositionChanged(long positionUs);
    }

    private VideoRenderer videoRenderer;
    private AudioPlayer audioPlayer;
    private MediaPlayer musicPlayer;
    private MediaPlayer voiceOverPlayer;

    private DPMovieScene scene;

    public MoviePlayer() {

    }

    /**
     * Starts the voice-over at most once per preparation, on the first tick at or after its start
     * time, seeking into it by the lag. Example: start 3,000,000 and position 3,500,000 give
     * afterMs -500,000, delay 500,000 and a seek to 500 ms. Before the start time afterMs stays
     * positive, and nothing happens until a later tick.
     */
    private void syncVoiceOver(long positionUs) {
        if (isVoiceOverInRange() == false) return;
        if (voiceOverStarted) {
            return;
        }
        if (voiceOverPlayer == null) {
            // A released player is recreated here when needed; if setup fails it stays null and
            // the sync is skipped.
            prepareVoiceOver();
        }
        if (voiceOverPlayer == null) return;

        long afterMs = scene.mVoiceOver.getStartTimeUs() - positionUs;
        long delay = 0L;
        if (afterMs < 0L) {
            delay = -afterMs;
            afterMs = 0L;
        }
        if (afterMs == 0L) {
            try {
                voiceOverPlayer.seekTo((int)(delay / 1000));
                voiceOverPlayer.start();
                voiceOverStarted = true;
            } catch (IllegalStateException ie) {
                ie.printStackTrace();
            }
        }
    }

    private void releaseVoiceOver() {
        if (voiceOverPlayer != null) {
            try {
                voiceOverPlayer.stop();
                voiceOverPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            voiceOverPlayer = null;
        }
        voiceOverStarted = false;
    }

    /**
     * Tests whether the voice-over interval overlaps the clip's range, with a negative start
     * clamped to 0. A missing end falls back to start plus trimmed duration times 1000, so 10,000
     * from a start of 0 ends at 10,000,000.
     */
    private boolean isVoiceOverInRange() {
        long sceneStart = scene.getVideo().getStartTimeUs();
        long sceneEnd = scene.getVideo().getEndTimeUs();
        if (sceneStart <= 0L) {
            sceneStart = 0L;
        }
        if (sceneEnd <= 0L) {
            sceneEnd = sceneStart + scene.getVideo().getTrimmedDuration() * 1000L;
        }
        return scene.mVoiceOver != null && scene.mVoiceOver.getStartTimeUs() < sceneEnd && scene.mVoiceOver.getEndTimeUs() > sceneStart;
    }

    /**
     * Cleared by releaseVoiceOver, so every prepareVoiceOver re-arms syncVoiceOver.
     */
    private boolean voiceOverStarted = false;

    /**
     * Always releases the old player first, so it also rewinds the voice-over. An IOException
     * leaves voiceOverPlayer null, while an IllegalStateException is only printed and the player
     * is kept.
     */
    public void prepareVoiceOver() {
        releaseVoiceOver();
        System.gc();
        if (scene.mVoiceOver != null) {
            if (scene.mVoiceOver.getPath() != null) {
                voiceOverPlayer = new MediaPlayer();
                try {
                    voiceOverPlayer.setDataSource(scene.mVoiceOver.getPath());
                    voiceOverPlayer.setVolume(1.0f, 1.0f);
                    float volume = scene.mVoiceOver.getVolume();
                    voiceOverPlayer.setVolume(volume, volume);
                    voiceOverPlayer.prepare();
                    voiceOverPlayer.setLooping(false);
                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                } catch (IOException e) {
                    voiceOverPlayer = null;
                    Logger.errorWithThrowable(this,"Voice Over player setup failed", e);
                }
            }
        }
    }

    public void setVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    /**
     * position is in microseconds. The music maps it to milliseconds past the clip's mStartTime
     * plus sceneOffset: position 5,000,000 with mStartTime 2000 and sceneOffset 1000 seeks the
     * music to 4000. The music is left paused.
     */
    public void seek(long position, boolean isEdit) {
        videoRenderer.seekTo(position, isEdit);

        if (audioPlayer != null) {
            audioPlayer.seekTo(position);
        }
        if (musicPlayer != null) {
            long pos = position/1000;
            if (pos > scene.getVideo().mStartTime) {
                long endDiff = pos - scene.getVideo().mStartTime;
                musicPlayer.seekTo((int)(scene.mMusic.sceneOffset + endDiff));
            } else {
                musicPlayer.seekTo((int)scene.mMusic.sceneOffset);
            }
            musicPlayer.pause();
        }
        prepareVoiceOver();
    }

    public void resetPosition(boolean smooth) {
        videoRenderer.seekToStart(smooth);

        if (audioPlayer != null) {
            // Same music mapping as seek, using the clip start as the position.
            audioPlayer.seekTo(scene.mVideo.getStartTimeUs());
        }
        if (musicPlayer != null) {
            if (scene.mVideo.getStartTimeUs()/1000 > scene.getVideo().mStartTime) {
                long endDiff = scene.mVideo.getStartTimeUs()/1000 - scene.getVideo().mStartTime;
                musicPlayer.seekTo((int)(scene.mMusic.sceneOffset + endDiff));
            } else {
                musicPlayer.seekTo((int)scene.mMusic.sceneOffset);
            }
            musicPlayer.pause();
        }
        prepareVoiceOver();
    }

    public boolean start(DPMovieScene scene, Surface surface, boolean loopMode,
            final MoviePlayer.TimeListener listener) {
        this.scene = scene;
        System.gc();

        final String videoPath = scene.getVideo().getPlaybackPath();
        videoRenderer = new VideoRenderer(videoPath, surface);
        audioPlayer = new AudioPlayer(videoPath);
        audioPlayer.setVolume(scene.getVideo().mAudioVolume);

        if (scene.mMusic != null) {
            musicPlayer = new MediaPlayer();
            try {
                musicPlayer.setDataSource(scene.mMusic.mFilePath);
                float volume = scene.mMusic.mAudioVolume;
                musicPlayer.setVolume(volume, volume);
                musicPlayer.setLooping(true);
                musicPlayer.prepare();
                if (scene.mMusic.sceneOffset != 0) {
                    musicPlayer.seekTo((int)scene.mMusic.sceneOffset);
                }
            } catch (IOException e) {
                Logger.errorWithThrowable(this,"music player setup failed", e);
                musicPlayer = null;
            }
        }

        long firstMicroseconds = scene.getVideo().getStartTimeUs();
        long lastMicroseconds = scene.getVideo().getEndTimeUs();

        videoRenderer.setRenderListener(new VideoRenderer.RenderListener() {
            @Override
            public void onTick(long positionUs) {
                // Voice-over syncing runs only when a listener was given.
                if (listener != null) {
                    listener.onPositionChanged(positionUs);
                    syncVoiceOver(positionUs);
                }
            }

            @Override
            public void onReady() {

            }

            @Override
            public void onEnd() {
                // With finished set, the end posts FinishRecordingEvent. Otherwise it is treated
                // as a loop wrap: music that is playing is rewound and the voice-over is re-armed.
                if (finished) {
                    EventBus.getDefault().post(new FinishRecordingEvent());
                } else {
                    // if we get end callback, while music still plays, seek to begin.
                    if (musicPlayer != null && musicPlayer.isPlaying()) {
                        musicPlayer.seekTo((int)MoviePlayer.this.scene.mMusic.sceneOffset);
                    }
                    prepareVoiceOver();
                }
            }
        });

        videoRenderer.setLooping(loopMode);
        audioPlayer.setLooping(loopMode);
        videoRenderer.setRange(firstMicroseconds, lastMicroseconds);
        audioPlayer.setRange(firstMicroseconds, lastMicroseconds);
        // A video prepare failure releases the caller's surface and returns false; an audio
        // failure only drops the clip's sound.
        if (!videoRenderer.prepare()) {
            surface.release();
            return false;
        }
        if (!audioPlayer.prepare()) {
            audioPlayer = null;
        }

        videoRenderer.start();
        if (audioPlayer != null) audioPlayer.start();
        if (musicPlayer != null) musicPlayer.start();
        prepareVoiceOver();
        return true;
    }

    public void stop() {
        videoRenderer.stop();
        // The clip audio is only asked to stop, while music and voice-over are stopped and
        // released here.
        if (audioPlayer != null) audioPlayer.requestStop();
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            musicPlayer = null;
        }
        releaseVoiceOver();
    }

    public void setVoiceOverVolume(float volume) {
        if (voiceOverPlayer != null) {
            voiceOverPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Set from outside to tell the next onEnd to post FinishRecordingEvent instead of looping; pause
     * clears it.
     */
    private boolean finished = false;
    public void setFinished(boolean finish) {
        finished = finish;
    }

    /**
     * Also clears finished, which suspend does not; both leave the voice-over prepared but not
     * started.
     */
    public void pause() {
        finished = false;
        videoRenderer.pause();
        if (audioPlayer != null) audioPlayer.requestSeek();
        if (musicPlayer != null) musicPlayer.pause();
        prepareVoiceOver();
    }

    public void suspend() {
        videoRenderer.pause();
        if (audioPlayer != null) audioPlayer.requestSeek();
        if (musicPlayer != null) musicPlayer.pause();
        prepareVoiceOver();
    }

    /**
     * The voice-over is not started here; syncVoiceOver starts it on the next tick.
     */
    public void resume() {
        videoRenderer.resume();
        if (audioPlayer != null) audioPlayer.finishSeek();
        if (musicPlayer != null) musicPlayer.start();
    }

    /**
     * Rewinds video and clip audio within the clip range, moves the music back to its sceneOffset,
     * and re-arms the voice-over.
     */
    public void restartClip() {
        DPVideoClip videoClip = scene.getVideo();
        long videoStartMicroseconds = videoClip.getStartTimeUs();
        long videoEndMicroseconds = videoClip.getEndTimeUs();

        videoRenderer.seekWithinRange(videoStartMicroseconds, videoEndMicroseconds);
        if (audioPlayer != null) {
            audioPlayer.seekWithinRange(videoStartMicroseconds, videoEndMicroseconds);
        }
        if (musicPlayer != null) {
            musicPlayer.seekTo((int)scene.mMusic.sceneOffset);
        }
        prepareVoiceOver();
    }

}
