/*
 * Wraps a VideoView, inflated from a layout into this LinearLayout, and resizes it to a given
 * height-to-width ratio, while start, pause and setVideoPath pass straight through to it. Looping
 * is turned on when the video is prepared, and that callback is also where the MediaPlayer is
 * captured, so setVolume has no effect until the video has been prepared.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.quavovik.pocketvideo.R;

/**
 * Custom video view - keeps a particular aspect ratio, and looping
 */
public class FixedAspectVideoView extends LinearLayout {

    private VideoView videoView;
    private MediaPlayer mediaPlayer;

    public FixedAspectVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_fixed_aspect_video, this);
        videoView = (VideoView) findViewById(R.id.inside_video);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                FixedAspectVideoView.this.mediaPlayer = mp;
                mp.setLooping(true);
            }
        });
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    public void setAspectRatio(float aspectRatio) {
        int width = getWidth();
        int height = getHeight();
        // The ratio is height over width. For example, with a 1000x800 layout and a ratio of
        // 0.5625, idealHeight is 562, and 0.8 > 0.5625 gives a 1000x562 video. With a 1000x500
        // layout, 0.5 is not greater, so the width becomes 500 / 0.5625 = 888 at height 500.
        int idealHeight = (int) (width * aspectRatio);
        if (idealHeight == height) {
            return;
        }

        android.widget.LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) videoView.getLayoutParams();
        if ((float) height / (float) width > aspectRatio) {
            llp.width = width;
            llp.height = idealHeight;
        } else {
            llp.width = (int) ((float) height / aspectRatio);
            llp.height = height;
        }
        videoView.setLayoutParams(llp);
    }

    public void setVideoPath(String videoPath) {
        videoView.setVideoPath(videoPath);
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
