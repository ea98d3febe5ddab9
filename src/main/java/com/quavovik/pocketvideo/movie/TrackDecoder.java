package com.quavovik.pocketvideo.movie;

import com.quavovik.pocketvideo.util.Logger;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;


/**
 * Decodes one file range onto a surface frame by frame. Call setRange, then openExtractor and
 * createDecoder, then renderFrame or pollFrameTime, and finally release.
 */
public class TrackDecoder
{
    /** Timeout used when feeding and draining the decoder while polling frames */
    private static final long TIMEOUT_USEC = 10000;

    /** Stream output drainer for the decoder */
    private OutputDrainer outputDrainer;
    /** Stream feeder for the decoder */
    private InputFeeder inputFeeder;
    /** Video file path */
    private String path;
    /** Surface to render the video */
    private Surface surface;
    /** Codec to render the video */
    private MediaCodec codec;
    /** Start time of the range held in micro seconds */
    private long startPosition = -1;
    /** End time of the range held in micro seconds */
    private long endPosition = -1;
    /** Video extractor */
    private MovieTrackExtractor extractor;
    /** Whether or not the decoder is finished with all work */
    private boolean finished = false;

    /**
     * Constructor
     *
     * @param path path of video file to decode
     * @param surface the surface to render the video on
     */
    public TrackDecoder(String path, Surface surface)
    {
        this.path = path;
        this.surface = surface;
    }

    /**
     * Set the start and end position for the range of the file to play
     *
     * @param start position of beginning of play range in micro seconds
     * @param end position of the end of the play range in micro seconds
     */
    public void setRange(long start, long end)
    {
        startPosition = start;
        endPosition = end;
    }

    /**
     * Open the extractor
     *
     * @return boolean true if successful, false if any problem occurred
     */
    public boolean openExtractor()
    {
		extractor = new MovieTrackExtractor();
		if (!extractor.setDataSource(path, MovieTrackExtractor.Type.VIDEO)) 
        {
            Logger.debug(this, "extractor setup failed.");
            return false;
		}
        
        // if the start position is not at the beginning then seek to start
		if (startPosition >= 0)
            extractor.seekTo(startPosition);

        return true;
    }
    
    /**
     * Stop and release the decoder and extractor.
     */
    public void release()
    {
        // shutdown the decoder
        try
        {
            // Failures are logged and swallowed, so release can be called on cleanup paths without
            // a try block.
            codec.stop();
            codec.release();
            extractor.release();
        } catch (Exception e)
        {
            Logger.errorWithThrowable(this, "An exception occurred", e);
        }
    }

    /**
     * Create and start a decoder to render the video.
     *
     * @return boolean true if successful, false if any problem occurred
     */
    public boolean createDecoder()
    {
        // configure the decoder
        MediaFormat format = extractor.getTrackFormat();    
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		String mime = format.getString(MediaFormat.KEY_MIME);
		    
        try
        {
            // create a video decoder for the mime type and start it 
            codec = MediaCodec.createDecoderByType(mime);
		    codec.configure(format, surface, null, 0);
            codec.start();

            // create the feeder and drainer to help write and read the decoder
            inputFeeder = new InputFeeder(codec);
            outputDrainer = new OutputDrainer(true);

            // set the end time if it has one
            if (endPosition >= 0)
                outputDrainer.setEndTime(endPosition);

            return true;
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // With these cleared, isOutputDone() reports true, and the next render call retries
        // creating the decoder.
        if (codec != null)
            codec.release();
        codec = null;
        inputFeeder = null;
        outputDrainer = null;

        return false;
    }

    /**
     * Advances the decoder without blocking, creating it first if needed.
     * Once a frame has been output no further frames are rendered.
     */
    public void renderFrame()
    {
        // don't try to render anymore frames if its done
        if (finished)
            return;

        // if the codec isn't initialized, try it now
        if (codec == null && !createDecoder())
            return;

        // A zero timeout keeps renderFrame from waiting, because it runs in the same loop that
        // plays the current clip.
        if (inputFeeder != null)
            if (!inputFeeder.isEndOfInput())
                inputFeeder.feedInput(extractor, codec, startPosition, 0);

        if (outputDrainer == null)
            return;

        // The first rendered frame sets finished, and later calls return immediately.
        if (outputDrainer.drainOutput(codec, 0, false) >= 0)
            finished = true;
    }

    /**
     * Queues input to the decoder and polls from the output queue to render 
     * output to the surface.  This is called to render each frame.
     * 
     * @return the frame time in micro seconds or -1 if none is available. 
     */
    public long pollFrameTime()
    {
        // if the codec isn't initialized, try it now
        if (codec == null && !createDecoder())
            return -1;

        // Feeding uses the 10 ms timeout, so each call can block for up to one feed plus one drain
        // timeout.
        if (inputFeeder != null)
            if (!inputFeeder.isEndOfInput())
                inputFeeder.feedInput(extractor, codec, startPosition, TIMEOUT_USEC);

        if (outputDrainer == null || outputDrainer.isOutputDone())
            return -1;

        // Returns the frame time in microseconds, or a negative value when no frame was rendered.
        return outputDrainer.drainOutput(codec, TIMEOUT_USEC);
    }

    /** 
     * Determines if output was already finished meaning that no more 
     * frames will be rendered.
     *
     * @return true if and only if output is finished
     */
    public boolean isOutputDone()
    {
        if (outputDrainer != null)
            return outputDrainer.isOutputDone();

        // With no drainer, because the decoder was never created or failed, output counts as done,
        // so ScenePlayer's loop ends instead of waiting.
        return true;
    }
}
