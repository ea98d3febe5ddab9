package com.quavovik.pocketvideo.movie;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.quavovik.pocketvideo.util.Logger;

/**
 * Decodes the video track of one file onto a surface and reports each rendered frame time to the
 * listener. setup() must succeed before decodeVideo(), which reads the extractor that setup opens.
 */
public class VideoPlayer
{
    /** Timeout used when feeding and draining the decoder */
    private static final long TIMEOUT_USEC = 10000;

    /** The source video file path */
    private String path;
    /** The surface to render the video to */
    private Surface surface;
    /** Listeners for updated video times */
    private FrameTimeListener listener;
    /** The extractor used to decode the video */
    private MovieTrackExtractor extractor;

    /** Time to seek to in video */
    private long startPosition = -1;
    /** Time to stop at in video */
    private long endPosition = -1;

    /**
     * Implemented to be notified as video frames are rendered
     */
    public interface FrameTimeListener
    {
        /**
         * Called when a frame has been rendered
         *
         * @param positionUs the position of the frame in micro seconds
         *
         * @return true to continue playing, false to stop the decoding loop
         */
        public boolean onPosition(long positionUs);
    }

    /**
     * Constructor
     *
     * @param path the video file path
     * @param surface the surface to render video frames to
     * @param listener to receive the time of rendered video frames
     */
    public VideoPlayer(String path, Surface surface, FrameTimeListener listener)
    {
        this.path = path;
        this.surface = surface;
        this.listener = listener;
    }

    /**
     * The decoding loop that feeds input to the decoder and renders the output
     * to the preview surface.  This gets called from another thread so it is 
     * good practice to poll Thread.
     *
     * @param decoder the decoder that is decoding the video 
     *
     * @return true on success, false on error or break by the user
     */
    private boolean decodeLoop(MediaCodec decoder)
    {
        InputFeeder inputFeeder = new InputFeeder(decoder);
        OutputDrainer outputDrainer = new OutputDrainer(false);

        // A negative end position means no end limit, so the drainer runs until the output is
        // done.
        if (endPosition >= 0)
            outputDrainer.setEndTime(endPosition);

        long position = -1;

        // loop until the output is done or the user calls break
        while (!outputDrainer.isOutputDone())
        {
            // This is checked once per pass, so an interrupt stops decoding within about one feed
            // timeout and one drain timeout.
            if (Thread.currentThread().isInterrupted())
                return false;

            // feed the decoder only if it hasn't signalled end of stream
            if (!inputFeeder.isEndOfInput())
                inputFeeder.feedInput(extractor, decoder, startPosition, TIMEOUT_USEC );

            // only attempt to render if it hasn't been signalled
            if (!outputDrainer.isOutputDone())
            {
                // A negative result means no frame was rendered on this pass. Only non-negative
                // positions reach the listener.
                position = outputDrainer.drainOutput(decoder, TIMEOUT_USEC, false);

                // if we hit the end of stream, break the loop
                if (outputDrainer.isEndOfStream())
                    return false;

                if (position >= 0)
                {
                    if (!listener.onPosition(position))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Sets up the start and end positions
     *
     * @param start the position to start the video at
     * @param end the position to end the video at
     */
    public void setRange(long start, long end)
    {
        startPosition = start;
        endPosition = end;
    }

    /**
     * Opens the extractor and seeks to the start position
     * if not at the beginning.
     *
     * @return true on success, false if setup failed
     */
    public boolean setup()
    {
        // A fresh extractor is made on every call. If opening fails it is released here, so the
        // caller has nothing to clean up.
        extractor = new MovieTrackExtractor();

        if (!extractor.setDataSource(path, MovieTrackExtractor.Type.VIDEO))
        {
            Logger.debug(this, "extractor setup failed");
            extractor.release();
            return false;
        }

        // A negative start position plays from the beginning without seeking.
        if (startPosition >= 0)
            extractor.seekTo(startPosition);
            
        return true;
    }

    /**
     * Decodes the video
     *
     * @return true on success, false on error or break by the user
     */
    public boolean decodeVideo()
    {
        boolean result;
        
        MediaFormat format = extractor.getTrackFormat();    
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        String mime = format.getString(MediaFormat.KEY_MIME);
		    
        MediaCodec decoder = CodecFactory.createDecoder(mime);
        
        if (decoder == null) 
        {
            Logger.debug(this, "failed to create decoder");
            return false;
        }

        try {
            decoder.configure(format, surface, null, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();

            return false;
        }

        decoder.start();
        result = decodeLoop(decoder);
        
        // shutdown the decoder
        decoder.stop();
        decoder.release();

        // The extractor is cleared after release, so setup() must run again before another
        // decodeVideo().
        if (extractor != null)
        {
            extractor.release();
            extractor = null;
        }

        return result;
    }
}
