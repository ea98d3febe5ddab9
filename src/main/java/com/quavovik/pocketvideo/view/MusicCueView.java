/*
 * Shows one DPMusicClip as a title, a waveform with a movable start position, a volume seek bar
 * and a triangle pointer, and plays the clip in a loop while it is bound. bind fills the views,
 * places the triangle and starts a MediaPlayer plus a 100 ms timer that feeds the play position
 * into the waveform. Volume and start edits are written straight into the bound clip and raise
 * userChanged. unbind stops and releases the player and returns that flag.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPMusicClip;
import com.quavovik.pocketvideo.util.DensityUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MusicCueView extends RelativeLayout {

    public MusicCueView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.view_music_cue, this);

        triangleView = (ImageView) findViewById(R.id.image_triangle);
        waveformView = (MusicWaveformView) findViewById(R.id.view_waveform);
        volumeSeekBar = (SeekBar) findViewById(R.id.song_volume);
        titleView = (TextView) findViewById(R.id.song_title);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0–100 maps to a volume of 0.0–1.0; releasing the thumb applies the
                // final value once more.
                float volume = seekBar.getProgress() / 100.0F;
                self.applyVolume(volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                    int progress,
                    boolean fromUser) {
                if (fromUser) {
                    self.applyVolume(progress / 100.0F);
                }

            }
        });

        waveformView.setMusicStartPosChangeListener(new MusicWaveformView.OnStartPosChangeListener() {

            @Override
            public void onStartPosChanged(float startRate) {
                self.setStartPosition(startRate);
            }
        });
    }

    private void applyVolume(float volume) {

        // The clip is updated even when nothing is playing; the player only hears about it while
        // it plays.
        cue.mAudioVolume = volume;
        userChanged = true;

        if (player != null && player.isPlaying()) {

            player.setVolume(volume, volume);
        }
    }

    /**
     * Prepares asynchronously, and the player starts only once it is ready. It seeks to the clip's
     * start time, in milliseconds as seekTo expects, and every completion rewinds there, so
     * playback loops from the start position. Any setup exception leaves player null, so later
     * calls skip playback.
     */
    private void startPlayback() {
        System.gc();

        player = new MediaPlayer();

        try {

            player.setDataSource(cue.mFilePath);
            final long startTime = cue.mStartTime;
            float volume = cue.mAudioVolume;
            player.setVolume(volume, volume);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.seekTo((int) startTime);
                    mp.start();
                    startProgressTimer();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    player.seekTo((int) cue.mStartTime);
                    mp.start();
                }
            });

            player.prepareAsync();

        }
        catch (Exception e) {
            // nothing we could do here
            player = null;
        }

    }

    private void setStartPosition(float rate) {
        // The clip turns the fraction into mStartTime, and the player jumps there; an
        // IllegalStateException from a player that cannot seek yet is ignored.
        cue.setStartFraction(rate);
        userChanged = true;

        if (player != null) {
            try {
                player.seekTo((int) cue.mStartTime);
            }
            catch (IllegalStateException e) {
            }
        }
    }

    private void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();
        }
        cancelProgressTimer();
    }

    private void startProgressTimer() {
        // Cancelling first keeps a single timer; ticks run on the timer thread and are posted to
        // the handler to touch the waveform.
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updatePlayPosition();
                    }
                });
            }
        }, 100, 100);
    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void updatePlayPosition() {
        if (player != null && cue != null) {

            long time = player.getCurrentPosition();
            // A position of 15000 against a duration of 60000 gives 0.25.
            float rate = (float) ((double) time / cue.mDuration);
            waveformView.setPlayPosRate(rate);
        }
    }

    /**
     * Where the triangle view left edge should point to
     * in GLOBAL screen coordinates. Clipping is applied automatically.
     */
    public void bind(DPMusicClip _cue, float triLocation) {
        userChanged = false;
        cue = _cue;
        String fullTitle = String.format("%s / %s",
                cue.getSongTitle(),
                cue.getArtistName());
        titleView.setText(fullTitle);
        waveformView.setSoundPath(cue.mFilePath);
        waveformView.setStartPosRate(cue.getStartFraction());

        Rect r = new Rect();
        getGlobalVisibleRect(r);
        // The offset is relative to this view's on-screen left and is clamped from 20 dp to the
        // width minus 38 dp; a triLocation 5 px past the left edge becomes 20 dp.
        float offset = triLocation - r.left;
        int xMin = DensityUtils.dpToPx(getContext(), 20);
        int xMax = getWidth()
                - DensityUtils.dpToPx(getContext(), 38);

        if (offset < xMin) {
            offset = xMin;
        }
        else if (offset > xMax) {
            offset = xMax;
        }

        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) triangleView
                .getLayoutParams();
        lps.leftMargin = (int) offset;
        triangleView.setLayoutParams(lps);

        // Volume 0.0–1.0 shown as 0–100 on the seek bar.
        volumeSeekBar.setProgress((int) (cue.mAudioVolume * 100));

        startPlayback();
        startProgressTimer();
    }

    /**
     * @return a boolean if you really changed something
     */
    public boolean unbind() {

        stopPlayback();
        cue = null;
        // True only if the volume or start position was edited since the last bind.
        return userChanged;
    }

    /**
     * Lets the anonymous listeners call this view's private methods.
     */
    private MusicCueView self = this;

    private Handler handler = new Handler();

    private TextView titleView;
    private ImageView triangleView;

    private MediaPlayer player;
    private Timer progressTimer;
    private boolean userChanged;

    private MusicWaveformView waveformView;
    private SeekBar volumeSeekBar;
    private DPMusicClip cue;
}
