/*
 * Re-encodes a video file into a new file at a capped, aligned frame size. Each decoded frame goes
 * through a GPU filter chain, and the audio track is either copied or replaced with silence.
 * export runs the whole job on the calling thread: it reads size and duration from metadata,
 * configures the encoder and audio mixer, then lets a VideoPlayer decode onto a SurfaceTexture
 * surface. Each playback callback blocks until onFrameAvailable has signalled a new frame, then
 * renders it, and the GPUImageReader at the end of the chain hands the RGBA pixels to
 * encodeVideoFrame. Three small monitor classes carry the hand-offs between threads: FrameSignal
 * for frames, SyncGate for the end of audio decoding and EndLatch for the mixer's completion, and
 * export waits on the last two in that order before it returns.
 */
package com.quavovik.pocketvideo.share;

import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import com.quavovik.pocketvideo.filter.FilterManager;
import com.quavovik.pocketvideo.movie.AudioMixer;
import com.quavovik.pocketvideo.movie.AudioOutput;
import com.quavovik.pocketvideo.movie.AudioTrackReader;
import com.quavovik.pocketvideo.movie.MovieCreator;
import com.quavovik.pocketvideo.movie.VideoPlayer;
import com.quavovik.pocketvideo.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.narr.gpuimage.OnFrameReadyListener;
import jp.narr.gpuimage.SurfaceRenderer;
import jp.narr.gpuimage.filter.GPUImageFilter;
import jp.narr.gpuimage.filter.GPUImageFilterTarget;
import jp.narr.gpuimage.filter.GPUImageReader;
import jp.narr.gpuimage.record.YUVConverter;

public class VideoExporter implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Same object as this; the anonymous callbacks in export reach the exporter's private methods
     * through it.
     */
    private VideoExporter self = this;

    private String inputPath;
    private String outputPath;
    private int targetWidth;
    private int targetHeight;
    private int rotation;
    private int outputWidth;
    private int outputHeight;

    private SurfaceRenderer renderer;
    private VideoPlayer videoPlayer;
    private AudioOutput encoder;
    private AudioMixer movieMuxer;
    private AudioTrackReader audioDecoder;

    /**
     * Filled from the duration metadata, which MediaMetadataRetriever reports in milliseconds, and
     * used as the denominator of the progress ratio.
     */
    private long durationUs;
    /**
     * Checked by onPlaybackFrame after every render; it is cleared there so the failure is
     * reported only once.
     */
    private boolean endOfStream = false;
    /**
     * Stored by onPlaybackFrame before render, so encodeVideoFrame can stamp the converted frame
     * with the time of the frame being drawn.
     */
    private long frameTimeUs;
    private YUVConverter yuvConverter;

    private SyncGate syncGate;
    private FrameSignal frameSignal;
    private EndLatch endLatch;

    public VideoExporter(
        String inputPath,
        String outputPath,
        int targetWidth,
        int targetHeight,
        int rotation,
        ProgressListener progressListener
    ) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.rotation = rotation;
        this.progressListener = progressListener;
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Holds export back until audio decoding has finished. await consumes the ready flag, and a
     * markDone that happens before await is remembered rather than lost.
     */
    private static class SyncGate {
        private final Object lock = new Object();
        private boolean ready = false;
        private boolean interrupted = false;

        public void markDone(int channel) {
            synchronized (lock) {
                this.ready = true;
                this.lock.notifyAll();
            }
        }

        /**
         * Only false changes anything: with no audio track there is nothing to wait for, so the
         * gate is opened in advance and the later await returns at once. True leaves the flag as
         * it is.
         */
        public void setReady(boolean value) {
            synchronized (lock) {
                if (!value) {
                    this.ready = true;
                }
            }
        }

        public boolean wasInterrupted() {
            return interrupted;
        }

        /**
         * The loop guards against spurious wakeups. An interrupt ends the wait and is recorded for
         * wasInterrupted rather than rethrown, and in both cases the flag is reset to false.
         */
        public void await() {
            synchronized (lock) {
                while (!ready) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                        break;
                    }
                }
                ready = false;
            }
        }

    }

    /**
     * Released by the mixer's onComplete callback and consumed on wait, in the same way as
     * SyncGate.
     */
    private static class EndLatch {
        private final Object lock = new Object();
        private boolean signaled = false;
        private boolean interrupted = false;

        public boolean wasInterrupted() {
            return interrupted;
        }

        public void signal() {
            synchronized (lock) {
                signaled = true;
                lock.notifyAll();
            }
        }

        public void await() {
            synchronized (lock) {
                while (!signaled) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                        break;
                    }
                }
                signaled = false;
            }
        }
    }

    /**
     * Holds at most one pending frame notification between the SurfaceTexture callback and the
     * thread blocked in onPlaybackFrame.
     */
    private static class FrameSignal {
        private final Object lock = new Object();
        private boolean frameAvailable = false;
        private boolean interrupted = false;

        public boolean wasInterrupted() {
            return interrupted;
        }

        /**
         * If the previous notification has not been consumed yet, the new one is only logged, so
         * two frames arriving before awaitFrame runs count as one.
         */
        public void signalFrame() {
            synchronized (lock) {
                if (frameAvailable) {
                    Logger.debug(this, "mFrameAvailable already set, frame could be dropped");
                } else {
                    frameAvailable = true;
                    lock.notifyAll();
                }
            }
        }

        /**
         * Consumes the notification. The interrupted flag is never reset, so after one interrupt
         * every later onPlaybackFrame returns false as soon as its wait ends.
         */
        public void awaitFrame() {
                synchronized (lock) {
                    while (!frameAvailable) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            interrupted = true;
                            break;
                        }
                    }
                    frameAvailable = false;
                }
        }
    }

    /**
     * Opens the gate before telling the mixer that the channel is finished, so export's first wait
     * ends when the decoder reports its end; export then waits on EndLatch for the mixer itself.
     */
    private void signalAudioEnd(int channel) {
        syncGate.markDone(channel);
        movieMuxer.finishChannel(channel);
    }

    private void writeAudioSamples(int channel, ByteBuffer buffer, int length) {
        movieMuxer.writeSamples(channel, buffer, length);
    }

    /**
     * Converts the read-back RGBA frame to YUV and queues it at the current frame time. A result
     * of 0 means accepted and -1 means retry after a delay. Any other value returns without
     * marking end of stream. An interrupted sleep sets endOfStream, which stops playback on the
     * next callback.
     */
    private void encodeVideoFrame(ByteBuffer data) {
        // The encoder's planar flag is passed to the converter so the YUV layout it builds matches
        // the encoder's input.
        boolean signalEnd = encoder.isPlanar();
        data = yuvConverter.convert(data, signalEnd);

        while (true) {
            int result = encoder.encodeVideo(data, frameTimeUs);
            if (result == 0) {
                return;
            }
            if (result != -1) {
                return;
            }

            // input not accepted yet: wait and retry
            try {
                Thread.sleep(MovieCreator.sleepMs);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Reached only through the interrupted sleep; the break leaves the loop without the frame
        // being queued.
        endOfStream = true;
    }

    /**
     * Called by the VideoPlayer for each decoded frame. It waits for the SurfaceTexture to have a
     * new image, records the frame time, renders through the filter chain and reports progress.
     */
    private boolean onPlaybackFrame(long presentationTimeUs) {
        frameSignal.awaitFrame();
        if (frameSignal.wasInterrupted()) {
            return false;
        }
        frameTimeUs = presentationTimeUs;

        renderer.render();
        if (endOfStream) {
            endOfStream = false;
            return false;
        }

        // Dividing microseconds by 1000 gives milliseconds, the unit held in durationUs. Example:
        // at 4,500,000 us into a 9000 ms clip, 4500 / 9000 = 0.5, which is reported as 50.
        float progress = (float) ((double) (presentationTimeUs / 1000) / durationUs);
        // A frame timed past the metadata duration would give more than 100 percent, so the ratio
        // is clamped to 1.
        if (progress > 1) {
            progress = 1;
        }

        if (progressListener != null) {
            progressListener.onProgress((int) (progress * 100));
        }

        return true;
    }

    /**
     * Shared teardown for the failure paths in export: it stops the audio reader thread if a
     * reader still exists, then the mixer, then the encoder.
     */
    private void releaseResources() {
        if (audioDecoder != null) {
            audioDecoder.stopThread();
        }
        movieMuxer.stop();
        encoder.requestStop();
        encoder.stopEncoding();
    }

    private ProgressListener progressListener;

    /**
     * Needs outputWidth and outputHeight to be computed first, since they go to configure. Returns
     * false if no codec is selected or if configure throws.
     */
    private boolean setupEncoder()
    {
        encoder = new AudioOutput();
        if (!encoder.selectCodecs()) {
            Logger.debug(this, "encoder setup failed");
            return false;
        }

        try {
            // The bitrate scales with the target area, not with the final output size. For
            // example, a 640 x 360 target gives 13 x 230,400 = 2,995,200.
            int pixels = this.targetWidth * this.targetHeight;
            int FPS_PIXEL_RATIO = 13;
            int bitRate = FPS_PIXEL_RATIO * pixels;
            encoder.configure(
                this.outputPath,
                this.outputWidth,
                this.outputHeight,
                bitRate,
                48000,
                2,
                192000
            );
        } catch (IOException e) {
            Logger.errorWithThrowable(this, "encode start failed", e);
            return false;
        }

        // Kept equal to the sample rate given to configure above.
        final int sampleRate = 48000;
        int bufferSize = encoder.getSamplesPerBuffer();

        movieMuxer = new AudioMixer(
            encoder,
            1,
            sampleRate,
            bufferSize,
            new AudioMixer.Callback() {
                @Override
                public void onComplete() {
                    endLatch.signal();
                }
            }
        );
        // Assigned before movieMuxer.start. The callback reads this field when it fires, and a
        // null latch at that moment would throw.
        endLatch = new EndLatch();
        movieMuxer.start();

        return true;
    }

    /**
     * Only flags the frame; the drawing happens on the thread blocked in onPlaybackFrame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameSignal.signalFrame();
    }

    /**
     * Returns true only after both the audio gate and the mixer latch have been released without
     * an interrupt. Every failure path after the surface exists releases it along with the
     * encoder, mixer and reader.
     */
    public boolean export() {
        Thread.currentThread().setName("GPUImageGLThread");

        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(inputPath);

        // Keys 18, 19 and 9 are the retriever's video width, video height and duration constants.
        // A missing value comes back as null, and parseInt then throws.
        String width = metadataRetriever.extractMetadata(18);
        String height = metadataRetriever.extractMetadata(19);
        String duration = metadataRetriever.extractMetadata(9);
        int inputWidth = Integer.parseInt(width);
        int inputHeight = Integer.parseInt(height);

        durationUs = Long.parseLong(duration);

        // The longer input side is compared with targetWidth in both branches and capped at it,
        // and the other side is scaled to keep the aspect ratio; smaller inputs keep their size.
        // Example: 1280 x 720 with targetWidth 480 gives 480 x 270.
        if (inputWidth > inputHeight) {
            if (inputWidth > this.targetWidth) {
                outputWidth = this.targetWidth;
                outputHeight = (outputWidth *  inputHeight) / inputWidth;
            }
            else {
                outputWidth = inputWidth;
                outputHeight = inputHeight;
            }
        } else {
            if (inputHeight > this.targetWidth) {
                outputHeight = this.targetWidth;
                outputWidth = (outputHeight *  inputWidth) / inputHeight;
            }
            else {
                outputWidth = inputWidth;
                outputHeight = inputHeight;
            }
        }

        // align the encoder frame size
        while ( (outputWidth % 16) != 0)  outputWidth++;
        while ( (outputHeight % 8) != 0) outputHeight++;

        // The swap comes after alignment, so for 90 or 270 degrees the width ends up a multiple of
        // 8 and the height a multiple of 16. Example: 480 x 270 is rounded up to 480 x 272, then
        // swapped to 272 x 480.
        if (this.rotation == 90 || this.rotation == 270)
        {
            int temp = outputWidth;
            outputWidth = outputHeight;
            outputHeight = temp;
        }

        if (!setupEncoder()) {
            return false;
        }

        this.syncGate = new SyncGate();
        this.frameSignal = new FrameSignal();
        yuvConverter = new YUVConverter(outputWidth, outputHeight);
        renderer = new SurfaceRenderer(outputWidth, outputHeight);

        // Chain: the FilterManager filter feeds a GPUImageFilterTarget, which feeds the reader.
        // The renderer is given the first filter.
        GPUImageFilter firstImageFilter = FilterManager.getInstance().createFilter(0);

        GPUImageFilter filterOutput = firstImageFilter;
        GPUImageFilterTarget filterTarget = new GPUImageFilterTarget();
        filterOutput.addTarget(filterTarget, 0);
        filterOutput = filterTarget;

        GPUImageReader reader = new GPUImageReader();
        filterOutput.addTarget(reader, 0);
        // Each frame read back from the end of the chain is encoded at the frameTimeUs stored just
        // before rendering.
        reader.setOnFrameReadyListener(new OnFrameReadyListener() {
            @Override
            public void onFrameReady(ByteBuffer buffer, int width, int height) {
                self.encodeVideoFrame(buffer);
            }
        });

        float ratio = (float) outputHeight / outputWidth;
        // Passing this registers the exporter as the frame listener, so onFrameAvailable drives
        // FrameSignal.
        Surface surface = renderer.createSurface(firstImageFilter, rotation, this);
        renderer.setAspectRatio(ratio);

        // Decoded samples go straight into the mixer channel, and onEnd opens the sync gate and
        // closes the channel.
        audioDecoder = new AudioTrackReader(
            this.inputPath,
            0,
            -1,
            -1,
            new AudioTrackReader.AudioSink() {
                @Override
                public void onSamples(ByteBuffer byteBuffer, int length, long presentationTimeUs) {
                    self.writeAudioSamples(AudioMixer.MODE_IDLE, byteBuffer, length);
                }

                @Override
                public void onProgress(long presentationTimeUs) {}

                @Override
                public void onEnd() {
                    self.signalAudioEnd(AudioMixer.MODE_IDLE);
                }
            }
        );

        videoPlayer = new VideoPlayer(
            this.inputPath,
            surface,
            new VideoPlayer.FrameTimeListener() {
                @Override
                public boolean onPosition(long presentationTimeUs) {
                    return self.onPlaybackFrame(presentationTimeUs);
                }
            }
        );

        // A file without audio is still exported; the reader is dropped so the steps below queue
        // silence instead.
        if (!audioDecoder.openDecoder()) {
            Logger.debug(this, "there was no audio track");
            audioDecoder = null;
        }

        if (!videoPlayer.setup()) {
            Logger.info(this, "video player setup failed");
            surface.release();
            releaseResources();
            return false;
        }

        // With audio, the channel takes the decoder's rate and channel count, and the gate stays
        // closed until onEnd. Without audio, silence for the clip duration is queued and the gate
        // is opened in advance.
        boolean audioReady = false;
        if (audioDecoder != null) {
            int channelSampleRate = audioDecoder.getSampleRate();
            int channelCount = audioDecoder.getChannelCount();
            movieMuxer.configureChannel(AudioMixer.MODE_IDLE, channelCount, channelSampleRate, 1.0f);
            audioReady = true;
        } else {
            movieMuxer.queueSilence(AudioMixer.MODE_IDLE, durationUs, true);
        }

        syncGate.setReady(audioReady);

        // Started only after configureChannel, so the channel has its format before the first
        // samples are written.
        if (audioDecoder != null) {
            audioDecoder.startThread();
        }

        // isInterrupted reads the flag without clearing it, which gives a cancelled caller a way
        // out before the long decode.
        if (Thread.currentThread().isInterrupted()) {
            surface.release();
            releaseResources();
            return false;
        }

         if (!videoPlayer.decodeVideo()) {
             surface.release();
             releaseResources();
             return false;
         }

        // wait until all components are done
        syncGate.await();
        if (syncGate.wasInterrupted()) {
            surface.release();
            releaseResources();
            return false;
        }
        endLatch.await();
        if (endLatch.wasInterrupted()) {
            surface.release();
            releaseResources();
            return false;
        }

        // On success only the encoder is stopped here, because the mixer has already reported
        // completion through EndLatch.
        encoder.stopEncoding();

        surface.release();

        return true;
    }
}
