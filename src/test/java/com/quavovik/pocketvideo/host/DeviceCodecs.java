package com.quavovik.pocketvideo.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import com.quavovik.pocketvideo.TestMedia;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A device's codecs, as far as preview and export need them. Robolectric lists no codec and its extractor
 * gives no sample times; here the device has an H.264 and an AAC encoder that keep what they are
 * given (the AAC one also hands it to the test), its decoders pass raw tracks through, a decoder
 * that renders to a surface tells the surface's texture of the frame, and raw tracks' samples
 * have their times: bytes read so far over the track's bytes a second.
 */
public final class DeviceCodecs {
    /** Everything the AAC encoder was given, 16-bit interleaved stereo PCM. */
    public static final ByteArrayOutputStream encodedSound = new ByteArrayOutputStream();

    /** A decoder of raw tracks, or an encoder that keeps its input: what goes in comes out. */
    private static final ShadowMediaCodec.CodecConfig.Codec PASS_THROUGH = (in, out) -> out.put(in);

    private DeviceCodecs() {
    }

    public static void install(int width, int height) {
        // encodedSound is static, so each install empties it and a test sees only its own sound.
        encodedSound.reset();
        // A buffer holds one YUV 4:2:0 frame of width*height*3/2 bytes. For example, 320x240 gives
        // 115200 bytes.
        addEncoder("device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, width * height * 3 / 2, PASS_THROUGH);
        addEncoder("device.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, 8192, (in, out) -> {
            // The bytes are read through a duplicate, so in keeps its position and out.put(in)
            // still passes all of them on.
            byte[] pcm = new byte[in.remaining()];
            in.duplicate().get(pcm);
            // Each write is locked on the stream, so a reader that locks it sees whole writes.
            synchronized (encodedSound) {
                encodedSound.write(pcm, 0, pcm.length);
            }
            out.put(in);
        });
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, PASS_THROUGH));
    }

    private static void addEncoder(String name, String mime, int size, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true);
        // The video encoder lists semi-planar YUV 4:2:0 as its colour format.
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
        }
        // The encoder is listed in the codec list, so a search by mime type finds it, and its
        // behaviour is registered under the same name.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(size, size, codec));
    }

    /**
     * The test clip (TestMedia.CLIP) as the device's decoders give it: 2 s of 320x240 frames, ten
     * a second, and a 440 Hz tone at 44.1 kHz.
     */
    public static void addClip(String path) {
        // 115200 bytes a frame; 20 frames make 2 s at ten frames a second.
        int frame = 320 * 240 * 3 / 2;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_RAW, new ShadowMediaCodec.CodecConfig(frame, frame, PASS_THROUGH));
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[20 * frame]);
        addSound(path, 44100, 440, 2);
    }

    /** A sound track of a tone, raw 16-bit mono PCM. */
    public static void addSound(String path, int rate, double hz, double seconds) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, 1),
                TestMedia.tone(rate, hz, seconds, 8000.0 / 0x7fff).array());
    }

    /**
     * Raw bytes a second of a track. Video is width*height*3/2 per frame times the rate, so
     * 320x240 at 10 gives 1152000. Sound is 2 bytes per sample per channel, so 44100 Hz mono gives
     * 88200.
     */
    private static long bytesPerSecond(MediaFormat format) {
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            return (long) format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2
                    * format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        return 2L * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        /**
         * These read ShadowMediaExtractor's private fields by name, so they depend on those names
         * staying as they are.
         */
        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        private int selected() {
            return ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
        }

        @Implementation
        protected long getSampleTime() {
            int track = selected();
            Object info = ((java.util.List<?>) ReflectionHelpers.getField(this, "tracks")).get(track);
            // Past the end of the track's data the time is -1, as MediaExtractor gives at the end
            // of a stream.
            if (positions()[track] >= ReflectionHelpers.<byte[]>getField(info, "sampleData").length) {
                return -1;
            }
            // For example, 44100 bytes into a 44.1 kHz mono track gives 500000 us.
            return positions()[track] * 1000000L / bytesPerSecond(getTrackFormat(track));
        }

        /** Goes to the frame (or the sound's sample) at or before timeUs. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            int track = selected();
            MediaFormat format = getTrackFormat(track);
            // The unit is one frame for video, or one sample of every channel for sound. The mode
            // argument is not used.
            long unit = format.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? bytesPerSecond(format) / format.getInteger(MediaFormat.KEY_FRAME_RATE)
                    : 2L * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The position is rounded down to a whole unit. For example, 250000 us in the 320x240,
            // 10 fps clip gives 288000 bytes, which is 2.5 frames, so it lands on frame 2 at
            // 230400 bytes.
            positions()[track] = (int) (timeUs * bytesPerSecond(format) / 1000000L / unit * unit);
        }
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        private Surface surface;

        /**
         * The surface is kept here so releaseOutputBuffer can reach it later. This is only for SDK
         * 27 and up.
         */
        @Implementation(minSdk = 27)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
            this.surface = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            // The surface is null when the codec was configured without one, and then nothing is
            // posted.
            SurfaceTexture texture = surface == null ? null : Shadow.<ShadowSurface>extract(surface).getSurfaceTexture();
            if (render && texture != null) {
                // Tells the surface's texture that a frame has arrived, as the device does for a
                // rendered buffer.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }
}
