/*
 * Decodes the audio track of a media file with MediaCodec on its own thread and hands the PCM
 * blocks to an AudioSink. The caller constructs it, calls openDecoder to set up the extractor and
 * decoder and read the sample rate and channel count, may then call setTargetPosition, and finally
 * calls startThread. decodeLoop sends optional leading silence, then alternates between
 * InputFeeder and CodecOutputReader until end of stream or a stop. The reader calls back onBuffer,
 * which forwards each block and counts its frames. At the end the loop reports any remaining time
 * through onProgress, calls onEnd unless it was stopped, and releases everything.
 */
package com.quavovik.pocketvideo.movie;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import com.quavovik.pocketvideo.util.Logger;

import junit.framework.Assert;

public class AudioTrackReader implements CodecOutputReader.BufferSink {

    public interface AudioSink {
        void onSamples(ByteBuffer src, int length, long writtenFrames);
        void onProgress(long progressUs);
        void onEnd();
    }

    private String path = null;
    private int sampleRate = 0;
    private int channelCount = 0;
    /**
     * Both use -1 for unset: startUs is where the extractor seeks to, and seekUs is passed to the
     * output reader as its end time.
     */
    private long startUs = -1;
    private long seekUs = -1;

    private long prefillUs = 0L;

    /**
     * Frames expected in total, set by setTargetPosition, and frames delivered so far including
     * the prefill; their difference drives the final onProgress.
     */
    private long targetFrames = 0L;
    private long framesOut = 0L;

    private MediaCodec decoder;
    private MovieTrackExtractor extractor;
    private AudioSink sink;

    private Thread thread;
    private final Object lock = new Object();
    private boolean stopRequested = false;

    public AudioTrackReader(String path, long prefillUs, long startUs, long seekUs, AudioSink sink) {
        this.path = path;
        this.sink = sink;
        this.startUs = startUs;
        this.seekUs = seekUs;
        this.prefillUs = prefillUs;
    }

    /**
     * Resets path, rate and channel count, so getSampleRate and getChannelCount return 0 once
     * decoding has ended.
     */
    private void release() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        extractor.release();
        path = null;
        sampleRate = 0;
        channelCount = 0;
        Logger.info(this, "released");
    }

    private void decodeLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        decoder.start();
        InputFeeder input = new InputFeeder(decoder);
        CodecOutputReader output = new CodecOutputReader(decoder);
        boolean stopped = false;
        if (seekUs >= 0L) {
            output.setEndTime(seekUs);
        }
        if (prefillUs > 0L && sink != null) {
            // Sends a block of silence of prefillUs ahead of the decoded data. The length in bytes
            // is rate times seconds times channel count times 2 bytes a sample; for 48000 Hz,
            // 100,000 us and 2 channels that is 19200.
            int length = (int)(sampleRate * prefillUs / 1000000L * channelCount * 2);
            ByteBuffer dummy = ByteBuffer.allocateDirect(length);
            sink.onSamples(dummy, length, prefillUs);
            // Prefill frames count toward framesOut just like decoded ones.
            framesOut += (sampleRate * prefillUs / 1000000L);
        }
        while (output.isEndOfStream() == false) {
            // Checked once per iteration before feeding; a stop skips onEnd below.
            if (thread.isInterrupted() || stopRequested) {
                stopped = true;
                break;
            }
            if (input.isEndOfInput() == false) {
                // feed input data into decoder
                input.feedInput(extractor, decoder, startUs, 1000L);
            }
            // drain output from decoder, decoded samples arrive in onSamples
            output.drainOutput(decoder, 1000L, this);
        }
        if (targetFrames > 0 && targetFrames - framesOut  > 0) {
            // Example: a target of 120,000 frames with 72,000 delivered at 48000 Hz gives
            // 48,000*1,000,000/48000 = 1,000,000 us.
            long progressUs = ((targetFrames - framesOut) * 1000000L)/ sampleRate;
            if (sink != null) sink.onProgress(progressUs);
        }
        if (sink != null) {
            if (stopped == false) {
                sink.onEnd();
            }
        }

        release();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setTargetPosition(long time) {
        // Requires openDecoder to have read the rate; 2,500,000 us at 48000 Hz gives 120,000
        // frames.
        Assert.assertTrue(sampleRate != 0); // decoder should be opened
        targetFrames = (sampleRate * time / 1000000L);
    }

    @Override
    public void onBuffer(ByteBuffer output, int length, long writtenFrames) {
        if (sink != null) {
            sink.onSamples(output, length, writtenFrames);
            //calculate frames actual
            int frames = (channelCount == 2) ? (length / 4) : (length / 2);
            framesOut += frames;
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Returns false when the file has no usable audio track, the format has no audio mime type, or
     * no decoder can be created. On success the decoder is configured but not started; decodeLoop
     * starts it.
     */
    public boolean openDecoder() {
        extractor = new MovieTrackExtractor();
        if (!extractor.setDataSource(path, MovieTrackExtractor.Type.AUDIO)) {
            extractor.release();
            return false;
        }

        MediaFormat format = extractor.getTrackFormat();
        if (format == null) return false;

        if (startUs >= 0L) {
            extractor.seekTo(startUs);
        }

        String mime = null;
        try {
            mime = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch (Exception e) {
            Logger.error(this, "Reading format parameters exception:" + e.getMessage());
        }
        if (mime == null ||! mime.startsWith("audio/")) {
            return false;
        }

        decoder = CodecFactory.createDecoder(mime);
        if (decoder == null) {
            return false;
        }
        decoder.configure(format, null, null, 0);
        return true;
    }

    public void startThread() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        };

        synchronized (lock) {
            thread = new Thread(r, "sound play thread");
            thread.start();
        }
    }

    /**
     * Does nothing before startThread; otherwise the loop stops at its next check and onEnd is not
     * sent.
     */
    public void stopThread() {
        synchronized (lock) {
            if (thread != null) {
                stopRequested = true;
                thread.interrupt();
            }
        }
    }
}
