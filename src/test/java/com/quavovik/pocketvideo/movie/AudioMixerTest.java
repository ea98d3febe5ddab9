/*
 * Exercises AudioMixer as export uses it. configureChannel gives each channel its sample count,
 * rate and volume, and PCM goes in through writeSamples. The writer thread begun by start mixes
 * the channels into interleaved stereo buffers for an AudioOutput. The callback passed to the
 * constructor runs when the mix completes, and the tests wait on a latch it counts down before
 * reading what CapturedOutput kept. Channels may be filled before or after start, and
 * finishChannel or a closing queueSilence marks the end of a channel's input.
 */
package com.quavovik.pocketvideo.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AudioMixerTest extends com.quavovik.pocketvideo.AppTestCase {
    /**
     * Serves both as the output sample rate and as the number of frames in one second of sound.
     */
    private static final int OUTPUT_RATE = 44100;
    /**
     * Frames per mixed buffer; the length checks let the output fall short by two or three of
     * these.
     */
    private static final int BUFFER_FRAMES = 1024;

    /** The encoder's side of export: keeps the interleaved stereo PCM that the mixer writes. */
    private static class CapturedOutput extends AudioOutput {
        final java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();

        @Override
        public int encodeAudio(short[] buf, int size, long ptsUs) {
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder());
            bytes.asShortBuffer().put(buf, 0, size);
            pcm.write(bytes.array(), 0, size * 2);
            return size;
        }

        /**
         * A stereo frame is four bytes with the left sample first, so frame i's left sample starts
         * at byte i * 4; for example, 8 bytes give 2 frames.
         */
        short[] left() {
            ByteBuffer bytes = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder());
            short[] left = new short[bytes.remaining() / 4];
            for (int i = 0; i < left.length; i++) {
                left[i] = bytes.getShort(i * 4);
            }
            return left;
        }
    }

    @Test
    public void aSourceAtAnotherRateIsResampledToTheOutputRate() throws Exception {
        CapturedOutput output = new CapturedOutput();
        CountDownLatch done = new CountDownLatch(1);
        AudioMixer mixer = new AudioMixer(output, 1, OUTPUT_RATE, BUFFER_FRAMES, done::countDown);
        mixer.configureChannel(0, 1, 22050, 1f);
        ByteBuffer source = com.quavovik.pocketvideo.TestMedia.tone(22050, 441, 1.0, 0.5);
        mixer.writeSamples(0, source, source.limit());
        mixer.finishChannel(0);
        mixer.start();
        // The latch opens only through the completion callback, so a mix that never ends fails
        // after ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        short[] left = output.left();
        // a second of input at half the rate gives about a second of output
        assertTrue(left.length > OUTPUT_RATE - 3 * BUFFER_FRAMES && left.length <= OUTPUT_RATE);
        // the tone keeps its pitch: 441 Hz crosses zero 882 times a second
        int crossings = com.quavovik.pocketvideo.TestSupport.zeroCrossings(left, 4410, 4410 + OUTPUT_RATE / 2);
        // Counting starts a tenth of a second in, at frame 4410, and covers half a second up to
        // frame 26460. Half of 882 crossings a second is 441, allowed to be off by three.
        assertEquals(441, crossings, 3);
    }

    /**
     * Builds a direct, native-order buffer of the given number of frames, each holding one short
     * per value, scaled by 0x7fff; for example, 0.4 becomes 13106 once the cast truncates 13106.8.
     * flip sets the limit to the bytes written, and callers pass that limit as the length.
     */
    private static ByteBuffer level(int frames, float... channels) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(frames * channels.length * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            for (float value : channels) {
                buffer.putShort((short) (value * 0x7fff));
            }
        }
        buffer.flip();
        return buffer;
    }

    @Test
    public void channelsAreAddedAtTheirVolumesUntilTheShortestEnds() throws Exception {
        CapturedOutput output = new CapturedOutput();
        CountDownLatch done = new CountDownLatch(1);
        AudioMixer mixer = new AudioMixer(output, 2, OUTPUT_RATE, BUFFER_FRAMES, done::countDown);
        // the clip's mono sound at half volume, and a stereo song for half a second
        mixer.configureChannel(0, 1, OUTPUT_RATE, 0.5f);
        mixer.configureChannel(1, 2, OUTPUT_RATE, 1f);
        ByteBuffer clip = level(OUTPUT_RATE, 0.4f);
        mixer.writeSamples(0, clip, clip.limit());
        ByteBuffer song = level(OUTPUT_RATE / 2, 0.2f, -0.2f);
        mixer.writeSamples(1, song, song.limit());
        mixer.finishChannel(0);
        mixer.finishChannel(1);
        mixer.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        short[] left = output.left();
        // The song's half second ends the mix, so the output holds at most 22050 frames and loses
        // less than two buffers.
        assertTrue(String.valueOf(left.length), left.length > OUTPUT_RATE / 2 - 2 * BUFFER_FRAMES && left.length <= OUTPUT_RATE / 2);
        ByteBuffer pcm = ByteBuffer.wrap(output.pcm.toByteArray()).order(ByteOrder.nativeOrder());
        int middle = left.length / 2;
        // In the middle frame, the left side is 0.5 × 0.4 from the mono clip plus 0.2 from the
        // song, giving 0.4. The right side, at byte middle * 4 + 2, is 0.5 × 0.4 − 0.2, giving 0,
        // which shows the mono clip reaches both sides.
        assertEquals(0.4f, left[middle] / (float) 0x7fff, 0.01f);
        assertEquals(0f, pcm.getShort(middle * 4 + 2) / (float) 0x7fff, 0.01f);
    }

    @Test
    public void loudMixesClipAndTheWriterEndsOnAShortClosingSilenceAndOnAStop() throws Exception {
        CapturedOutput output = new CapturedOutput();
        CountDownLatch done = new CountDownLatch(1);
        AudioMixer mixer = new AudioMixer(output, 2, OUTPUT_RATE, BUFFER_FRAMES, done::countDown);
        mixer.configureChannel(0, 1, OUTPUT_RATE, 1f);
        mixer.configureChannel(1, 1, OUTPUT_RATE, 1f);
        // The writer starts before any samples exist, so it must wait for them.
        mixer.start();
        for (int channel = 0; channel < 2; channel++) {
            ByteBuffer loud = level(4 * BUFFER_FRAMES, 0.8f);
            mixer.writeSamples(channel, loud, loud.limit());
        }
        // the writer has mixed all four buffers and waits; a closing silence shorter than a
        // buffer ends the mix
        com.quavovik.pocketvideo.TestSupport.waitFor(() -> output.pcm.size() == 4 * BUFFER_FRAMES * 4);
        // The pause lets the writer reach its wait before the silence is queued.
        Thread.sleep(100);
        mixer.queueSilence(0, 1000, true);
        // Each 0.8 sample is 26213, and their sum of 52426 exceeds 32767; wrapped, it would read
        // −13110. Frame BUFFER_FRAMES, the first frame of the second buffer, must therefore hold
        // 0x7fff.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // 0.8 + 0.8 is held at full scale, not wrapped round to a negative sample
        assertEquals(0x7fff, output.left()[BUFFER_FRAMES]);

        // a stop while the writer waits for samples is no completion
        CountDownLatch stoppedDone = new CountDownLatch(1);
        // No channel is configured and nothing is written, so the writer can only wait; the 100 ms
        // sleep lets it get there before stop.
        AudioMixer waiting = new AudioMixer(new CapturedOutput(), 1, OUTPUT_RATE, BUFFER_FRAMES, stoppedDone::countDown);
        waiting.start();
        Thread.sleep(100);
        waiting.stop();
        assertFalse(stoppedDone.await(500, TimeUnit.MILLISECONDS));

        // a stop while an encoder keeps refusing the samples ends the retries
        AtomicInteger tries = new AtomicInteger();
        // This output refuses every buffer with -1 and counts each attempt, so the count shows
        // whether the mixer still retries.
        AudioMixer refused = new AudioMixer(new AudioOutput() {
            @Override
            public int encodeAudio(short[] buf, int size, long ptsUs) {
                tries.incrementAndGet();
                return -1;
            }
        }, 1, OUTPUT_RATE, BUFFER_FRAMES, () -> { });
        refused.configureChannel(0, 1, OUTPUT_RATE, 1f);
        ByteBuffer sound = level(4 * BUFFER_FRAMES, 0.5f);
        refused.writeSamples(0, sound, sound.limit());
        refused.start();
        com.quavovik.pocketvideo.TestSupport.waitFor(() -> tries.get() > 2);
        refused.stop();
        // The first sleep lets an attempt already under way finish. The count taken afterwards
        // must not grow over the next 200 ms.
        Thread.sleep(100);
        int triesAfterStop = tries.get();
        Thread.sleep(200);
        assertEquals(triesAfterStop, tries.get());
    }
}
