package com.quavovik.pocketvideo.movie;

import android.media.MediaCodec;

/**
 * The video decoder's output stage: renders each decoded frame to the decoder's surface, paced to
 * real time when asked, and tells when the output is done (end of stream or the end time).
 */
public class OutputDrainer
{
    /**
     * Default for the two-argument drainOutput; the three-argument form can override it per call.
     */
    private final boolean paced;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /** End time in micro seconds, -1 for none */
    private long endTimeUs = -1;
    /**
     * Once set it stays set; nothing in this class clears it.
     */
    private boolean outputDone = false;
    private boolean endOfStream = false;
    /** The first paced frame's time and the wall clock when it was shown */
    private long clockStartUs = -1;
    private long clockStartNs;

    public OutputDrainer(boolean paced)
    {
        this.paced = paced;
    }

    public void setEndTime(long endTimeUs)
    {
        this.endTimeUs = endTimeUs;
    }

    public boolean isOutputDone()
    {
        return outputDone;
    }

    /** True when the decoder broke off before its output was done; a normal end is not one. */
    public boolean isEndOfStream()
    {
        return endOfStream;
    }

    public long drainOutput(MediaCodec codec, long timeoutUs)
    {
        return drainOutput(codec, timeoutUs, paced);
    }

    /**
     * Renders the next decoded frame, if one is ready within the timeout.
     *
     * @return the frame's time in micro seconds, or -1 when no frame was rendered
     */
    public long drainOutput(MediaCodec codec, long timeoutUs, boolean wait)
    {
        int index;
        try
        {
            // A codec that is not running throws here; that counts as a break-off, so output is
            // done and isEndOfStream turns true.
            index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        } catch (IllegalStateException e)
        {
            endOfStream = true;
            outputDone = true;
            return -1;
        }
        // Negative results (try again later, format or buffer changes) are not frames and leave
        // outputDone as it is.
        if (index < 0)
            return -1;

        long timeUs = bufferInfo.presentationTimeUs;
        // Empty buffers, such as a bare end-of-stream one, and frames after the end time are
        // dropped unshown; a frame exactly at the end time is still shown.
        boolean render = bufferInfo.size > 0 && (endTimeUs < 0 || timeUs <= endTimeUs);
        // The wait must come before the release, because releasing with render true shows the
        // frame at once.
        if (render && wait)
            waitUntilDue(timeUs);
        // Every dequeued buffer must go back to the codec, shown or not, or the codec runs out of
        // output buffers.
        codec.releaseOutputBuffer(index, render);

        // The end comes with the end-of-stream flag or with the first frame at or past the end
        // time, even one that was not shown.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || (endTimeUs >= 0 && timeUs >= endTimeUs))
            outputDone = true;
        return render ? timeUs : -1;
    }

    private void waitUntilDue(long timeUs)
    {
        // The first paced frame, or one earlier than the anchor (after a seek back or a loop),
        // anchors the clock and is shown without waiting.
        if (clockStartUs < 0 || timeUs < clockStartUs)
        {
            clockStartUs = timeUs;
            clockStartNs = System.nanoTime();
            return;
        }
        // Micro seconds times 1000 give nano seconds. E.g. anchor at 0 us, frame at 40000 us, 10
        // ms already gone: it sleeps 30 ms. A late frame gives a negative delay and is shown at
        // once.
        long delayMs = (clockStartNs + (timeUs - clockStartUs) * 1000 - System.nanoTime()) / 1000000;
        if (delayMs > 0)
        {
            try
            {
                Thread.sleep(delayMs);
            } catch (InterruptedException e)
            {
                // The interrupt is kept for the caller; the frame is then shown early rather than
                // skipped.
                Thread.currentThread().interrupt();
            }
        }
    }
}
