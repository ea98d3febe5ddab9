/*
 * Pulls decoded buffers out of a MediaCodec one at a time and hands their bytes to a BufferSink.
 * It marks end of stream when the codec flags it or when a buffer reaches an optional end time,
 * and the caller polls that flag to stop or loop. It refreshes its cached output buffer array when
 * the codec reports a change.
 */
package com.quavovik.pocketvideo.movie;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class CodecOutputReader {

    public interface BufferSink {
        public void onBuffer(ByteBuffer dataBuffer, int bufferSize, long presentationTimeUs);
    }

    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private long endTimeUs;
    private boolean endOfStream;

    public CodecOutputReader(MediaCodec codec) {
        bufferInfo = new MediaCodec.BufferInfo();
        endOfStream = false;
        endTimeUs = -1;
        outputBuffers = codec.getOutputBuffers();
    }

    public void setEndTime(long microSec) {
        endTimeUs = microSec;
    }

    /**
     * Dequeues at most one buffer per call, waiting up to waitTimeMicroSec. Other negative
     * results, such as a timeout or a format change, leave state unchanged.
     */
    public void drainOutput(MediaCodec codec, long waitTimeMicroSec, BufferSink bufferSink) {
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, waitTimeMicroSec);
        if(outputIndex >= 0) {
            ByteBuffer dataBuffer = outputBuffers[outputIndex];
            // Stays -1 for empty buffers, so they never trigger the end-time check.
            long presentationTime = -1;

            if(bufferInfo.size > 0) {
                bufferSink.onBuffer(dataBuffer, bufferInfo.size, bufferInfo.presentationTimeUs);
                presentationTime = bufferInfo.presentationTimeUs;
            }

            try {
                codec.releaseOutputBuffer(outputIndex, false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // With endTimeUs at 5,000,000, a buffer at 5,010,000 is still delivered to the sink
            // and then ends the stream.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || (endTimeUs >= 0 && presentationTime >= endTimeUs)) {
                endOfStream = true;
            }
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        }
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    /**
     * Has the same effect as clearEndOfStream.
     */
    public void reset() {
        endOfStream = false;
    }

    public void clearEndOfStream() {
        endOfStream = false;
    }
}
