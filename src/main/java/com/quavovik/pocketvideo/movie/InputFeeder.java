/*
 * Moves compressed samples from a MovieTrackExtractor into a MediaCodec's input buffers. Each
 * feedInput call queues samples and, when given a prefill time, keeps going while releasing
 * decoded output unplayed until a sample reaches that time. This skips audio before a range start.
 * It sets endOfInput after queuing an end-of-stream buffer, and callers clear it after seeking.
 */
package com.quavovik.pocketvideo.movie;

import com.quavovik.pocketvideo.util.Logger;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class InputFeeder {
    private ByteBuffer inputBuffers[];
    private MediaCodec.BufferInfo bufferInfo;
    private boolean endOfInput;
    private boolean inProgress;

    public InputFeeder(MediaCodec codec) {
        endOfInput = false;
        inProgress = false;
        bufferInfo = new MediaCodec.BufferInfo();
        inputBuffers = codec.getInputBuffers();
    }

    public boolean isEndOfInput() {
        return endOfInput;
    }

    /**
     * A re-entrant call returns false immediately; otherwise it returns whether any input buffer
     * was filled.
     */
    public boolean feedInput(MovieTrackExtractor extractor, MediaCodec codec, long prefillTimeUs, long waitTimeMicroSec) {
        if(inProgress) {
            return false;
        }

        inProgress = true;
        boolean dataProvided = false;
        long presentationTimeUs = 0;
        int inputIndex = 0;
        while(true) {
            try {
                // A dequeue failure aborts the call and clears inProgress so later calls can run.
                inputIndex = codec.dequeueInputBuffer(waitTimeMicroSec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                inProgress = false;
                return false;
            }
            if (inputIndex >= 0) {
                ByteBuffer dataBuffer = inputBuffers[inputIndex];
                // A read error comes back as 0 from the extractor wrapper, so an empty buffer is
                // queued rather than an end marker.
                int sampleSize = extractor.readSampleData(dataBuffer, 0);
                if (sampleSize < 0) {
                    // End of stream -- send empty frame with EOS flag set.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfInput = true;
                } else {
                    presentationTimeUs = extractor.getSampleTime();
                    // A rate of 1.0 leaves the timestamp unchanged.
                    float rate = 1.0f;
                    codec.queueInputBuffer(inputIndex, 0, sampleSize, (long) (presentationTimeUs / rate), 0);
                    extractor.advance();
                }
                dataProvided = true;
            }
            // Stops after one pass when input has ended or no prefill is requested. With prefill
            // 2,000,000, samples at 0 to 1,990,000 are queued and their decoded output dropped
            // until one reaches 2,000,000. If no input buffer was free, presentationTimeUs keeps
            // its last value.
            if(endOfInput || prefillTimeUs <= 0 || presentationTimeUs >= prefillTimeUs) {
                break;
            } else {
                int outputIndex = 0;
                try {
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, waitTimeMicroSec);
                    if(outputIndex >= 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable(this, "Illegal State Exception", e);
                }
            }
        }
        inProgress = false;
        return dataProvided;
    }

    public void clearEndOfInput() {
        endOfInput = false;
    }

    /**
     * Has the same effect as clearEndOfInput.
     */
    public void restart() {
        endOfInput = false;
    }
}
