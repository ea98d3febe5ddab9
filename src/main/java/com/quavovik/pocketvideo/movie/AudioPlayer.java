/*
 * Plays the audio track of a media file by decoding it with MediaCodec and streaming PCM into an
 * AudioTrack. The caller optionally sets a range, then calls prepare to open the extractor and
 * configure a decoder, then start, which runs the decode loop on its own thread. Each loop pass
 * feeds compressed samples through InputFeeder and drains decoded output through CodecOutputReader
 * into onBuffer. Seeks from other threads are queued as a Runnable and run on the decode thread
 * between passes. requestSeek and finishSeek pause and resume the loop. When the loop ends,
 * through requestStop or a non-looping end of stream, it releases the codec, the track and the
 * extractor.
 */
package com.quavovik.pocketvideo.movie;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;

import com.quavovik.pocketvideo.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioPlayer implements CodecOutputReader.BufferSink {

    private AudioTrack audioTrack;
    private MediaCodec codec;
    private String sourcePath = null;
    private MovieTrackExtractor extractor;
    private boolean looping;
    private InputFeeder inputFeeder;
    private CodecOutputReader outputReader;
    /**
     * volatile because other threads set it while the decode thread reads it.
     */
    private volatile boolean seekPending;
    /**
     * Guarded by this; only the latest queued seek survives until the decode thread runs it.
     */
    private Runnable pendingSeekTask;
    private PlayWaitControl seekWait;
    private boolean stopped = false;
    private int sampleRate = 0;
    private int channelCount = 0;
    private float volume = 1.0f;
    /**
     * -1 means no bound; setRange must precede prepare for the start to apply to the initial seek.
     */
    private long startTimeUs = -1;
    private long endTimeUs = -1;

    /**
     * Counts loop passes since the last seek so a pending seek does not block the very first
     * passes after it.
     */
    private int framesSinceSeek = 0;

    public AudioPlayer(String path) {
        sourcePath = path;
    }

    private void applyVolume(float vol) {
        if(audioTrack != null) {
            try {
                audioTrack.setStereoVolume(vol, vol);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void startAudioTrack() {
        // Any channel count other than 1 maps to stereo output.
        int channelBits = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The minimum buffer size for this rate and layout is used directly as the track's buffer
        // size.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelBits, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, channelBits, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        applyVolume(volume);
        audioTrack.play();
    }

    /**
     * Runs at the end of the decode loop. It also clears sourcePath, the format values and
     * stopped, so the object cannot be prepared again without a new path.
     */
    private void releaseResources() {
        if(codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec = null;
        }
        if(audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
        extractor.release();

        sourcePath = null;
        sampleRate = 0;
        channelCount = 0;
        stopped = false;
    }

    public void setVolume(float vol) {
        try {
            // vol is a fraction of the maximum, so 0.5 with a maximum of 1.0 gives 0.5. The result
            // is also stored so startAudioTrack applies it to a track created later.
            float newVolume = AudioTrack.getMaxVolume() * vol;
            applyVolume(newVolume);
            volume = newVolume;
        } catch (IllegalStateException e) {
            Logger.errorWithThrowable(this, "Illegal State exception", e);
        }
    }

    /**
     * Only queues the seek, which then runs on the decode thread. Because the task sets
     * seekPending, once two more loop passes follow it the loop blocks until finishSeek is called.
     */
    public void seekTo(final long timeUs) {
        synchronized (this) {
            pendingSeekTask = new Runnable() {
                @Override
                public void run() {
                    extractor.seekTo(timeUs);
                    codec.flush();
                    inputFeeder.restart();
                    outputReader.clearEndOfStream();
                    seekPending = true;
                }
            };
        }
    }

    public void setRange(long startTimeUs, long endTimeUs) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    private void runPendingSeek() {
        Runnable task = null;
        // The task is taken under the lock but run outside it, so a new seek can be queued while
        // this one runs.
        synchronized (this) {
            if(pendingSeekTask != null) {
                task = pendingSeekTask;
                pendingSeekTask = null;
            }
        }
        if(task != null) {
            framesSinceSeek = 0;
            task.run();
        }
    }

    @Override
    public void onBuffer(ByteBuffer dataBuffer, int bufferSize, long presentationTimeUs) {
       // Copies each decoded buffer into a new array. In streaming mode the AudioTrack write
       // blocks until the data is queued, which paces the decode loop.
       byte[] outputBufferData = new byte[bufferSize];
        try {
            dataBuffer.get(outputBufferData, 0, outputBufferData.length);
            ((Buffer)dataBuffer).clear();
            audioTrack.write(outputBufferData, 0, outputBufferData.length);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void runDecodeLoop() {
        // Urgent audio priority reduces the chance of playback gaps while this thread feeds the
        // AudioTrack.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        codec.start();
        startAudioTrack();
        inputFeeder = new InputFeeder(codec);
        outputReader = new CodecOutputReader(codec);
        if(endTimeUs >= 0) {
            outputReader.setEndTime(endTimeUs);
        }

        while (!outputReader.isEndOfStream()) {
            if(stopped) {
                break;
            }
            // The loop waits for the seek only after two or more frames since the last seek.
            if(seekPending && framesSinceSeek > 1) {
                seekWait = new PlayWaitControl();
                seekWait.await();
            }
            // Queued seeks run here, on the decode thread, between drains, so codec and extractor
            // calls never overlap with feeding.
            runPendingSeek();

            if(!inputFeeder.isEndOfInput()) {
                 // startTimeUs acts as a prefill target, so output decoded before the range start
                 // is discarded; -1 disables it.
                 inputFeeder.feedInput(extractor, codec, startTimeUs, 1000l);
            }
            outputReader.drainOutput(codec, 1000l, this);
            ++framesSinceSeek;

            // On end of stream with looping, it rewinds to the range start, or to 0 without a
            // range, flushes the codec and clears both end flags to keep playing.
            if (looping && outputReader.isEndOfStream()) {
                if(startTimeUs >= 0) {
                    extractor.seekTo(startTimeUs);
                } else {
                    extractor.seekToStart();
                }
                codec.flush();
                inputFeeder.clearEndOfInput();
                outputReader.reset();
                framesSinceSeek = 0;
            }
        }
        releaseResources();
    }

    public void setLooping(boolean isLooping) {
       looping = isLooping;
    }

    /**
     * Returns false when the source cannot be opened, has no audio track, reports a non-audio MIME
     * type or has no decoder available. A format read failure is only logged; it leaves mimeType
     * null, which also gives false.
     */
    public boolean prepare() {
        extractor = new MovieTrackExtractor();
        boolean prepared = extractor.setDataSource(sourcePath, MovieTrackExtractor.Type.AUDIO);
        if(!prepared) {
            extractor.release();
            return false;
        }

        if(startTimeUs >= 0) {
            // Seeking before reading the format puts the extractor at the range start for the
            // first feed.
            extractor.seekTo(startTimeUs);
        }

        MediaFormat format = extractor.getTrackFormat();
        if(format == null) {
            return false;
        }

        String mimeType = null;
        try {
            mimeType = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch (Exception e) {
            Logger.error(this, "Reading format parameters exception:" + e.getMessage());
        }
        prepared = false;
        if(mimeType != null) {
            if (!mimeType.startsWith("audio/")) {
                return false;
            }

            codec = CodecFactory.createDecoder(mimeType);
            if (codec == null) {
                return false;
            }

            codec.configure(format, null, null, 0);
            prepared = true;
        }
        return prepared;
    }

    /**
     * Each call spawns a new decode thread, so prepare must have succeeded and start should run
     * only once per prepare.
     */
    public void start() {
        Runnable decodingRunnable = new Runnable() {
            @Override
            public void run() {
                runDecodeLoop();
            }
        };
        Thread playbackThread = new Thread(decodingRunnable, "audio play thread");
        playbackThread.start();
    }

    /**
     * Queues a seek that also replaces the range and the reader's end time. Unlike seekTo it does
     * not set seekPending, so playback continues without pausing.
     */
    public void seekWithinRange(long startTimeUs, long endTimeUs) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                setRange(startTimeUs, endTimeUs);
                if(AudioPlayer.this.startTimeUs >= 0) {
                    extractor.seekTo(AudioPlayer.this.startTimeUs);
                } else {
                    AudioPlayer.this.extractor.seekToStart();
                }
                if(AudioPlayer.this.endTimeUs >= 0) {
                    outputReader.setEndTime(AudioPlayer.this.endTimeUs);
                }
                AudioPlayer.this.codec.flush();
                AudioPlayer.this.inputFeeder.restart();
                outputReader.clearEndOfStream();
            }
        };
        synchronized (this) {
            pendingSeekTask = task;
        }
    }

    public void requestStop() {
        // Checked once per loop pass, so the loop stops after the current feed and drain finish.
        stopped = true;
    }

    public void requestSeek() {
        // Makes the loop block once two passes have run since the last seek, until finishSeek is
        // called.
        seekPending = true;
    }

    /**
     * Clears any end-of-stream flag reached during the pause so the loop keeps running, then wakes
     * the blocked decode thread if one is waiting.
     */
    public void finishSeek() {
        outputReader.clearEndOfStream();
        seekPending = false;
        if(seekWait != null) {
            seekWait.signal();
        }
    }
}
