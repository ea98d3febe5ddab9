/*
 * Plays a range of a video file onto a Surface on its own thread, with TrackDecoder doing the
 * extracting and decoding. The playing loop polls frame times and reports them to the listener. At
 * the end of output it either stops or queues a seek back to the range start. Pause, resume and
 * seeks from other threads go through volatile fields the loop reads on each turn, plus a
 * PlayWaitControl that wakes it while paused. Call setRange and prepare before start. stop joins
 * the thread before it releases the decoder.
 */
package com.quavovik.pocketvideo.movie;

import android.view.Surface;

/**
 * Plays a video file's range onto a surface in real time on its own thread, through TrackDecoder.
 * At the range's end it tells its listener and, when looping, starts the range again. Seeks are
 * handed to the playing thread.
 */
public class VideoRenderer
{
    public interface RenderListener
    {
        void onTick(long positionUs);
        void onReady();
        void onEnd();
    }

    private final String path;
    private final Surface surface;
    private final PlayWaitControl resumeSignal = new PlayWaitControl();
    private RenderListener listener;
    private boolean looping;
    private long startUs = -1;
    private long endUs = -1;
    private TrackDecoder decoder;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * -1 means no seek is waiting. Any value of 0 or more is taken by the loop, which reopens the
     * decoder at that time.
     */
    private volatile long pendingSeekUs = -1;
    private long positionUs;

    public VideoRenderer(String path, Surface surface)
    {
        this.path = path;
        this.surface = surface;
    }

    public void setRenderListener(RenderListener listener)
    {
        this.listener = listener;
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    /** The range in micro seconds; -1 leaves an end open. */
    public void setRange(long startUs, long endUs)
    {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    /** Opens the decoder at the range's start; false when the file can't be decoded. */
    public boolean prepare()
    {
        decoder = open(startUs);
        return decoder != null;
    }

    private TrackDecoder open(long fromUs)
    {
        TrackDecoder trackDecoder = new TrackDecoder(path, surface);
        trackDecoder.setRange(fromUs, endUs);
        // Both steps must succeed. Otherwise the half-built decoder is released and null is
        // returned, which ends the play loop.
        if (trackDecoder.openExtractor() && trackDecoder.createDecoder())
            return trackDecoder;
        trackDecoder.release();
        return null;
    }

    public void start()
    {
        running = true;
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                play();
            }
        }, "VideoRenderer");
        thread.start();
        // Called on the caller's thread just after the thread starts, not when the first frame
        // appears.
        if (listener != null)
            listener.onReady();
    }

    private void play()
    {
        while (running && decoder != null)
        {
            // A seek made while paused is still carried out; after it, the loop waits again until
            // resume.
            if (paused && pendingSeekUs < 0)
            {
                resumeSignal.await();
                continue;
            }
            if (pendingSeekUs >= 0)
            {
                long seekUs = pendingSeekUs;
                pendingSeekUs = -1;
                // A seek reopens a decoder at the target instead of moving the open one. If the
                // reopen fails, decoder becomes null and the loop ends.
                decoder.release();
                decoder = open(seekUs);
                continue;
            }
            // A negative time means no frame was shown on this turn, so nothing is reported.
            long timeUs = decoder.pollFrameTime();
            if (timeUs >= 0)
            {
                positionUs = timeUs;
                if (listener != null)
                    listener.onTick(timeUs);
            }
            if (decoder.isOutputDone())
            {
                if (listener != null)
                    listener.onEnd();
                // Loops by queuing a seek to the range start. An open start of -1 becomes 0.
                if (looping)
                    pendingSeekUs = Math.max(startUs, 0);
                else
                    running = false;
            }
        }
    }

    public void stop()
    {
        // Order matters. Clear running first, wake a waiting loop so it can see that, then join,
        // and only after that release the decoder.
        running = false;
        resumeSignal.signal();
        if (thread != null)
        {
            try
            {
                thread.join();
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        if (decoder != null)
            decoder.release();
        decoder = null;
    }

    public void pause()
    {
        paused = true;
    }

    /** Goes on from where it paused, with the real-time clock started again. */
    public void resume()
    {
        paused = false;
        // Playback goes on from the last reported frame through a fresh decoder, not the paused
        // one.
        pendingSeekUs = positionUs;
        resumeSignal.signal();
    }

    /** Moves to positionUs. */
    public void seekTo(long positionUs, boolean isEdit)
    {
        // Only records the target and wakes the loop. The seek itself happens on the playing
        // thread at its next turn.
        pendingSeekUs = positionUs;
        resumeSignal.signal();
    }

    public void seekToStart(boolean smooth)
    {
        seekTo(Math.max(startUs, 0), smooth);
    }

    /**
     * The new end applies to every decoder opened from now on, including the one this seek opens.
     */
    public void seekWithinRange(long startUs, long endUs)
    {
        setRange(startUs, endUs);
        seekToStart(false);
    }
}
