/*
 * Mixes PCM from several input channels into one interleaved stereo 16-bit stream on a writer
 * thread. Producers call writeSamples or queueSilence. Those calls turn shorts into volume-scaled
 * floats, resampled to the mixer rate when a channel's rate differs, and append them to the
 * channel's left and right SampleBuffer. Once a channel holds a full buffer, the producer wakes
 * the writer through the shared Signal. The writer, started by start, mixes bufferSize frames from
 * every channel only when all of them are ready, clips the sum and hands it to AudioOutput, until
 * a finished channel runs short. A channel should be configured before samples are written,
 * because configure sets the rates and converters that pushSamples relies on.
 */
package com.quavovik.pocketvideo.movie;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import com.quavovik.pocketvideo.util.Logger;

public class AudioMixer {
    public static int MODE_IDLE = 0;
    public static int MODE_ACTIVE = 1;
    public static int MODE_DRAINING = 2;

    /**
     * One flag guarded by one lock, shared by the producer methods and the writer thread. Both
     * signal methods do the same thing. Several signals sent before the writer waits collapse into
     * a single wake-up, which is why writeLoop re-checks readiness after waking.
     */
    private static class Signal {
        private final Object lock = new Object();
        private boolean signaled = false;

        void signalWriter() {
            synchronized (lock) {
                signaled = true;
                lock.notifyAll();
            }
        }

        void signalReader() {
            synchronized (lock) {
                signaled = true;
                lock.notifyAll();
            }
        }

        /**
         * Waits with no timeout until signaled; a signal sent before the wait is kept, not lost.
         * Returns false when interrupted, which the writer loop treats as a request to stop.
         */
        boolean awaitSignal() {
            synchronized (lock) {
                try {
                    while (!signaled) {
                        lock.wait(0L);
                    }
                    signaled = false;
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Growable float queue for one side of a channel; the unread samples sit at data[readOffset ..
     * readOffset+count). Writers call ensureCapacity, fill from readOffset+count and then raise
     * count; readers consume from readOffset and call discard.
     */
    private static class SampleBuffer {
        /**
         * Block size of the array in floats; capacities are always a multiple of it.
         */
        private static int allocateSize = 1024 * 1024;
        private int readOffset = 0;
        private int count = 0;
        private float[] data;
        SampleBuffer() {
            data = new float[allocateSize];
        }

        /**
         * Smallest multiple of allocateSize that is at least the request: 0 gives 0, and 1,048,577
         * gives 2,097,152.
         */
        private int roundUpToBlock(int data) {
            int n = 0;
            while (n < data) {
                n += allocateSize;
            }
            return n;
        }

        /**
         * Makes room to append length floats after the unread data. When the tail has no room, the
         * unread data is first moved to the front; only if it still doesn't fit is a larger array
         * allocated. Example: count 900,000 plus length 300,000 in a 1,048,576 array needs
         * 1,200,000, so the array grows to 2,097,152. Array or offset values read before this call
         * can be stale afterwards.
         */
        void ensureCapacity(int length) {
            if (readOffset + count + length > data.length) {
                System.arraycopy(data, readOffset, data, 0, count);
                readOffset = 0;
                if (count + length > data.length) {
                    int size = roundUpToBlock(count + length);
                    Logger.info(this, ">> alloc new block size=" + size);
                    float[] source = new float[size];
                    System.arraycopy(data, 0, source, 0, count);
                    data = source;
                }
            }
        }

        /**
         * Drops length samples from the front by moving readOffset; the floats themselves are not
         * cleared. A length larger than count is logged and leaves count negative.
         */
        void discard(int length) {
            readOffset += length;
            count -= length;
            if (count < 0) {
                Logger.error(this, "wrong written size when shifted");
            }
        }
    }

    /**
     * Per-input state with one queue per side; mono input is copied into both. mixInto and the
     * readiness checks read only leftBuffer.count and assume the right queue holds at least as
     * many frames. An unconfigured channel has both rates at 0 and volume 0, so it takes input as
     * mono pass-through at volume 0.
     */
    private static class Channel {
        private SampleBuffer leftBuffer;
        private SampleBuffer rightBuffer;
        private boolean finished = false;
        private int channelCount;
        private int inputRate;
        private int outputRate;
        private float volume;
        private SamplingRateConverter leftConverter;
        private SamplingRateConverter rightConverter;
        private float[] inputScratch = new float[0];
        private float srcBuffer[] = new float[0];
        /**
         * One-element arrays into which the converter writes its consumed and produced counts;
         * they are reused on every call.
         */
        private int[] inConsumed = new int[1];
        private int[] outProduced = new int[1];
        /**
         * Frames of silence still owed. queueSilenceFor raises it and mixInto lowers it, and it
         * never goes below zero.
         */
        private long silenceFrames = 0L;
        /**
         * Set by release; any later pushSamples call is dropped with a log line.
         */
        private boolean released = false;

        Channel() {
            leftBuffer = new SampleBuffer();
            rightBuffer = new SampleBuffer();
        }

        private void disposeConverters() {
            if (leftConverter != null) {
                leftConverter.release();
                leftConverter = null;
            }
            if (rightConverter != null) {
                rightConverter.release();
                rightConverter = null;
            }
        }

        /**
         * Reusable scratch for one side's input floats that only ever grows. In stereo the right
         * side reuses the same array once the left side has been converted.
         */
        private float[] ensureInputScratch(int inputBuffer) {
            if (inputBuffer > inputScratch.length) {
                inputScratch = new float[inputBuffer];
            }
            return inputScratch;
        }

        private boolean isStereo() {
            return channelCount >= 2;
        }

        /**
         * Output scratch sized from the rate ratio plus 10 floats of slack, used only when the
         * rates differ. Example: 1024 samples from 44100 to 48000 give 1024*48000/44100 = 1114, so
         * 1124 floats.
         */
        private float[] ensureOutputScratch(int inputSize) {
            int size = inputSize * outputRate / inputRate + 10;
            if (size > srcBuffer.length) {
                srcBuffer = new float[size];
            }
            return srcBuffer;
        }

        private boolean needsResampling() {
            return inputRate != outputRate;
        }

        synchronized void finish() {
            finished = true;
        }

        /**
         * Replaces the converters: the old ones are released first. One converter per side is then
         * created when the input rate differs from the mixer rate; mono gets only leftConverter,
         * whose output feeds both sides.
         */
        synchronized void configure(int channelCount, int inputRate, int outputRate, float volume) {
            disposeConverters();
            this.channelCount = channelCount;
            this.inputRate = inputRate;
            this.outputRate = outputRate;
            this.volume = volume;
            if (needsResampling()) {
                leftConverter = new SamplingRateConverter();
                leftConverter.init(this.inputRate, outputRate);
                if (isStereo()) {
                    rightConverter = new SamplingRateConverter();
                    rightConverter.init(this.inputRate, outputRate);
                }
            }
        }

        /**
         * Turns the channel into silent mono at the mixer rate, releasing the converters and
         * setting volume 0, and adds duration microseconds of frames to silenceFrames: 500,000 us
         * at 48000 Hz adds 24,000. With signal true the channel is also marked finished, so it
         * ends once its data and silence run out.
         */
        synchronized void queueSilenceFor(long duration, int outputRate, boolean signal) {
            disposeConverters();
            this.channelCount = 1;
            this.inputRate = outputRate;
            this.outputRate = outputRate;
            this.volume = 0.0f;
            this.silenceFrames += (outputRate * duration / 1000000L);

            if (signal) {
                finished = true;
            }
        }

        /**
         * Adds frameCount frames of this channel into the interleaved out array, left at even and
         * right at odd indices, without clearing it first. A full buffer is consumed from the
         * queues. A short one is mixed and the queues are emptied, with the missing frames taken
         * from silenceFrames. An empty one only takes frameCount from silenceFrames and leaves out
         * as it was.
         */
        synchronized void mixInto(float[] out, int frameCount) {
            if (leftBuffer.count >= frameCount) {
                float[] srcLeft = leftBuffer.data;
                int leftOffset = leftBuffer.readOffset;
                float[] srcRight = rightBuffer.data;
                int rightOffset = rightBuffer.readOffset;
                for (int i = 0; i < frameCount; i++) {
                    out[i * 2] += srcLeft[leftOffset + i];
                    out[i * 2 + 1] += srcRight[rightOffset + i];
                }
                leftBuffer.discard(frameCount);
                rightBuffer.discard(frameCount);
            } else if (leftBuffer.count > 0) {
                int total = leftBuffer.count;
                float[] srcLeft = leftBuffer.data;
                int leftOffset = leftBuffer.readOffset;
                float[] srcRight = rightBuffer.data;
                int rightOffset = rightBuffer.readOffset;
                for (int i = 0; i < total; i++) {
                    out[i * 2] += srcLeft[leftOffset + i];
                    out[i * 2 + 1] += srcRight[rightOffset + i];
                }
                // Example: 1024 frames needed with 300 queued leaves 724 frames counted as
                // silence.
                int silent = frameCount - leftBuffer.count;
                silenceFrames -= silent;
                silenceFrames = (silenceFrames < 0) ? 0L : silenceFrames;
                // Emptying by count alone keeps readOffset; the next ensureCapacity moves it back
                // to 0.
                leftBuffer.count = 0;
                rightBuffer.count = 0;
            } else {
                silenceFrames -= frameCount;
                silenceFrames = (silenceFrames < 0) ? 0L : silenceFrames;
            }

        }

        /**
         * Appends one block of 16-bit samples, interleaved left/right when stereo, scaled to
         * floats as volume*s/32768, so 16384 at volume 1.0 becomes 0.5. Without resampling the
         * frames go straight into both queues. With resampling each side is converted separately,
         * and the produced count, which can differ from the input count, is what gets appended.
         */
        synchronized void pushSamples(short[] buffer) {
            if (released) {
                Logger.info(this, ">> track already released and couldn't write input");
                return;
            }
            if (needsResampling() == false) {
                // Frame count; in stereo an odd trailing sample is ignored.
                int length = (isStereo()) ? (buffer.length / 2) : buffer.length;

                // Capacity is made before the array and offset fields are read below, since
                // growing or compacting changes both.
                leftBuffer.ensureCapacity(length);
                rightBuffer.ensureCapacity(length);
                int countL = leftBuffer.count;
                int countR = rightBuffer.count;

                if (isStereo()) {
                    float[] srcLeft = leftBuffer.data;
                    int leftOffset = leftBuffer.readOffset;
                    float[] srcRight = rightBuffer.data;
                    int rightOffset = rightBuffer.readOffset;

                    for (int i = 0; i < length; i++) {
                        srcLeft[leftOffset + countL + i] = volume * buffer[i * 2] / (float)0x8000;
                        srcRight[rightOffset + countR + i] = volume * buffer[i * 2 + 1] / (float)0x8000;
                    }
                    leftBuffer.count += length;
                    rightBuffer.count += length;
                } else {
                    float[] srcLeft = leftBuffer.data;
                    int leftOffset = leftBuffer.readOffset;
                    float[] srcRight = rightBuffer.data;
                    int rightOffset = rightBuffer.readOffset;
                    for (int i = 0; i < length; i++) {
                        float sample = volume * buffer[i] / (float)0x8000;
                        srcLeft[leftOffset + countL + i] = sample;
                        srcRight[rightOffset + countR + i] = sample;
                    }
                    leftBuffer.count += length;
                    rightBuffer.count += length;
                }
            } else { // with resampling
                int sampleCount = (isStereo()) ? (buffer.length / 2) : buffer.length;
                float[] input = ensureInputScratch(sampleCount);
                if (isStereo() == true) {
                    for (int i = 0; i < sampleCount; i++) {
                        input[i] = volume * buffer[i * 2] / (float)0x8000;
                    }
                } else {
                    for (int i = 0; i < sampleCount; i++) {
                        input[i] = volume * buffer[i] / (float)0x8000;
                    }
                }
                float[] output = ensureOutputScratch(sampleCount);

                leftConverter.convert(input, sampleCount, inConsumed, output, outProduced);
                int consumed = inConsumed[0];
                int produced = outProduced[0];

                // The unconsumed remainder is only logged; this method does not queue it again.
                if (consumed != sampleCount) {
                    Logger.debug(this, "input buffer was not fully converted!!: "
                                    + "processed=" + consumed
                                    + " bufsizse=" + input.length);
                }
                // offset is read before ensureCapacity, which can move readOffset but leaves count
                // as it is, so readOffset+offset is still the end of the data.
                int offset = leftBuffer.count;
                leftBuffer.ensureCapacity(produced);
                System.arraycopy(output, 0, leftBuffer.data, leftBuffer.readOffset + offset, produced);
                leftBuffer.count += produced;

                if (isStereo() == true) {
                    // Same scratch as the left input; reuse is fine because leftConverter has
                    // already finished with it.
                    float[] inputR = ensureInputScratch(sampleCount);
                    for (int i = 0; i < sampleCount; i++) {
                        inputR[i] = volume * buffer[i * 2 + 1] / (float)0x8000;
                    }
                    output = ensureOutputScratch(sampleCount);
                    rightConverter.convert(inputR, sampleCount, inConsumed, output, outProduced);
                    consumed = inConsumed[0];
                    produced = outProduced[0];
                    if (consumed != sampleCount) {
                        Logger.debug(this, "input buffer was not fully converted!!");
                    }
                    offset = rightBuffer.count;
                    rightBuffer.ensureCapacity(produced);
                    System.arraycopy(output, 0, rightBuffer.data, rightBuffer.readOffset + offset, produced);
                    rightBuffer.count += produced;
                } else {
                    // Mono: output still holds the left conversion, so the right queue gets a copy
                    // of it.
                    offset = rightBuffer.count;
                    rightBuffer.ensureCapacity(produced);
                    System.arraycopy(output, 0, rightBuffer.data, rightBuffer.readOffset + offset, produced);
                    rightBuffer.count += produced;
                }
            }
        }

        /**
         * Ready when queued frames plus owed silence cover frameCount; 300 queued and 800 silent
         * frames cover a 1024-frame request.
         */
        synchronized boolean hasSamples(int frameCount) {
            return (leftBuffer.count + silenceFrames) >= frameCount;
        }

        synchronized void release() {
            disposeConverters();
            released = true;
        }

        /**
         * A channel counts as ended only after finish or a finishing queueSilence, and only once
         * data plus silence can no longer fill frameCount. A finished channel that runs short
         * therefore stops the whole writer, even if other channels still have data.
         */
        synchronized boolean isUnderrun(int frameCount) {
            return finished == true && (leftBuffer.count + silenceFrames) < frameCount;
        }
    }

    /**
     * Runs on the play thread. Holds the interleaved float mix buffer and its 16-bit copy, each
     * bufferSize*2 values long, and counts framesWritten to derive the time value passed with each
     * write.
     */
    private static class OutputWriter {
        private static int RETRY_SLEEP_MS = 10;
        private float[] output;
        private short[] shortBuffer;
        private int sampleRate;
        private AudioOutput trackWriter;
        private int framesWritten;
        private Signal signal;
        private Callback callback;

        OutputWriter(AudioOutput writer, int sampleRate, int bufferSize, Signal signal, Callback callback) {
            this.trackWriter = writer;
            this.sampleRate = sampleRate;
            this.signal = signal;
            shortBuffer = new short[bufferSize * 2];
            output = new float[bufferSize * 2];
            this.callback = callback;
        }

        private void clearFloatBuffer() {
            for (int i = 0, n = output.length; i < n; i++) {
                output[i] = 0f;
            }
        }

        /**
         * True only when every channel can supply the needed frames, so a single idle, unfinished
         * channel holds back the whole mix.
         */
        private boolean allChannelsReady(Channel[] channels, int needed) {
            for (Channel ch : channels) {
                if (ch.hasSamples(needed) == false) {
                    return false;
                }
            }
            return true;
        }

        private boolean anyChannelEnded(Channel[] channels, int needed) {
            for (Channel ch : channels) {
                if (ch.isUnderrun(needed)) {
                    return true;
                }
            }
            return false;
        }

        private void convertToPcm() {
            for (int i = 0, n = output.length; i < n; i++) {
                // Mixed values outside -1..1 are clipped before the cast to short.
                shortBuffer[i] = (short)(Math.max(-1f, Math.min(1f, output[i])) * (float)0x7fff);
            }
        }

        /**
         * Runs once per buffer. It stops when any channel has ended or the thread is interrupted;
         * otherwise it waits for a signal while some channel is short. After waking it re-checks
         * both conditions, because a wake-up does not mean readiness. Once all channels are ready,
         * the buffer is zeroed, each channel adds its frames, and the sum is clipped to 16 bits
         * and written.
         */
        void writeLoop(Channel[] channels) {
            boolean underrun = false;
            int frames = output.length / 2;
            while (anyChannelEnded(channels, frames) == false) {
                if (Thread.currentThread().isInterrupted()) {
                    underrun = true;
                    break;
                }
                if (allChannelsReady(channels, frames) == false) {
                    if (signal.awaitSignal() == false) {
                        underrun = true;
                        break;
                    }
                }
                if (anyChannelEnded(channels, frames)) {
                    break;
                }
                if (allChannelsReady(channels, frames) == false) continue;

                clearFloatBuffer();

                for (Channel ch : channels) {
                    ch.mixInto(output, frames);
                }
                convertToPcm();
                // Start time of this buffer in microseconds, derived from the frames already
                // written: 96,000 frames at 48000 Hz give 2,000,000.
                long timeoutUs = 1000L * 1000L * framesWritten / sampleRate;
                while (true) {
                    int len = trackWriter.encodeAudio(shortBuffer, frames * 2, timeoutUs);
                    // A result of -1 is retried every 10 ms until the write goes through or the
                    // thread is interrupted, which the loop's interrupt check then sees.
                    if (len != -1) {
                        if (len != frames * 2) {
                            Logger.info(this, "sound output not fully written!!!!: "
                                    + "written=" + len + " buffer=" + (frames * 2));
                        }
                        break;
                    }
                    try {
                        Thread.sleep(RETRY_SLEEP_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the check at the top of the loop sees it
                        // and ends the loop.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Counted even when the write was abandoned after an interrupt.
                framesWritten += frames;
            }
            // onComplete runs only when the loop was not left through an interrupt, so a plain
            // stop skips the completion callback.
            if (!underrun) {
                callback.onComplete();
            }
        }
    }

    public interface Callback {
        void onComplete();
    }

    private OutputWriter writer;
    private Channel[] channels;
    private int bufferSize;

    /**
     * Shared between producer calls and the writer thread: producers signal and the writer waits.
     */
    private Signal signal = new Signal();

    private Thread playThread;
    private final Object lock = new Object();
    private int sampleRate;

    private void releaseChannels() {
        if (channels != null) {
            for (Channel ch : channels) {
                if (ch != null) {
                    ch.release();
                }
            }
        }

        Logger.info(this, "Released");
    }

    private void writeOutput() {
        writer.writeLoop(channels);
    }

    /**
     * Starts the play thread, which runs the write loop and then releases every channel, so any
     * later pushSamples call is dropped.
     */
    public void start() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                writeOutput();
                releaseChannels();
            }
        };

        synchronized (lock) {
            playThread = new Thread(r, "sound play thread");
            playThread.start();
        }
    }

    /**
     * Marks the channel finished and wakes the writer, which may be waiting and has to re-check
     * whether the channel has ended.
     */
    public void finishChannel(int index) {
        channels[index].finish();
        signal.signalReader();
    }

    /**
     * Affects only samples pushed after this call, since volume is applied when samples are
     * queued, not when they are mixed.
     */
    public void setChannelVolume(int index, float volume) {
        channels[index].volume = volume;
    }

    /**
     * The mixer's own sampleRate is the target rate, so a channel with a different rate gets
     * converters.
     */
    public void configureChannel(int index, int channelCount, int sampleRate, float volume) {
        channels[index].configure(channelCount, sampleRate, this.sampleRate, volume);
    }

    /**
     * durationUs is in microseconds and is converted to frames at the mixer rate.
     */
    public void queueSilence(int channelIndex, long durationUs, boolean finish) {
        Channel chan = channels[channelIndex];
        chan.queueSilenceFor(durationUs, sampleRate, finish);
        // The writer is woken only when this channel can fill a whole buffer or has ended, to
        // avoid waking it for nothing.
        if (finish || chan.hasSamples(bufferSize)) {
            signal.signalWriter();
        }
    }

    /**
     * size is in bytes. Reads size/2 shorts from the buffer's position in native byte order, then
     * clears the buffer for reuse; the caller's buffer is left set to native order.
     */
    public void writeSamples(int index, ByteBuffer buffer, int size) {
        buffer.order(ByteOrder.nativeOrder());
        ShortBuffer sb = buffer.asShortBuffer();

        Channel chan = channels[index];
        short[] shortBuffer = new short[size / 2];
        sb.get(shortBuffer);
        ((Buffer) buffer).clear();
        chan.pushSamples(shortBuffer);
        if (chan.hasSamples(bufferSize)) {
            signal.signalWriter();
        }
    }

    /**
     * Interrupting ends the write loop without onComplete, and the play thread then releases the
     * channels. Before start this does nothing.
     */
    public void stop() {
        synchronized (lock) {
            if (playThread != null) {
                playThread.interrupt();
            }
        }
    }

    /**
     * bufferSize is in frames: each write carries bufferSize stereo frames, and it is also the
     * fill level at which producers signal the writer.
     */
    public AudioMixer(AudioOutput trackWriter, int channelCount, int sampleRate, int bufferSize, Callback callback) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        channels = new Channel[channelCount];
        for (int i = 0, n = channels.length; i < n; i++) {
            channels[i] = new Channel();
        }
        writer = new OutputWriter(trackWriter, sampleRate, bufferSize, signal, callback);
    }
}
