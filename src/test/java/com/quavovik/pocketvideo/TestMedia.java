package com.quavovik.pocketvideo;

import android.media.MediaMetadataRetriever;

import com.quavovik.pocketvideo.model.DPMusicClip;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPSongInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The small media files in src/test/resources/media, copied where the app keeps its files. A
 * device reads their metadata by decoding them; on the host MP4 movies are read by
 * host.ShadowMp4MetadataRetriever, and the sounds' durations are registered with Robolectric's
 * retriever and player.
 */
public final class TestMedia {
    /** 320x240, 2 s, H.264 with AAC sound, a key frame every 5 of its 10 frames a second. */
    public static final String CLIP = "clip.mp4";
    /**
     * Durations in milliseconds, matching the files' descriptions above.
     */
    public static final long CLIP_MS = 2000;
    /** 3 s of MP3 at 64 kbit/s, 44.1 kHz. */
    public static final String SONG = "song.mp3";
    public static final long SONG_MS = 3000;
    /** 1.5 s of AAC in MP4. */
    public static final String VOICE = "voice.m4a";
    public static final long VOICE_MS = 1500;
    /** 40x20 WebP: one red frame, and three frames red, green, blue. */
    public static final String STILL_WEBP = "still.webp";
    public static final String ANIMATED_WEBP = "animated.webp";

    private TestMedia() {
    }

    public static File copy(String name, File dir) throws Exception {
        return copyTo(name, new File(dir, name));
    }

    /** Copies the named medium to file, as a device's camera or microphone would write it. */
    public static File copyTo(String name, File file) throws Exception {
        // Parent folders are made first. The result of mkdirs is not checked, since a folder that
        // already exists is fine.
        file.getParentFile().mkdirs();
        try (InputStream in = TestMedia.class.getResourceAsStream("/media/" + name)) {
            // REPLACE_EXISTING lets the same medium be copied to one path twice.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String path = file.getPath();
        // Only the sounds get a duration registered here. The clip's metadata comes from
        // host.ShadowMp4MetadataRetriever.
        if (name.equals(SONG) || name.equals(VOICE)) {
            long ms = name.equals(SONG) ? SONG_MS : VOICE_MS;
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            // The player is registered for the same path with the same duration as the retriever,
            // so both report it alike.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        }
        return file;
    }

    /** Copies the test song to the project's music and puts it, "Tone" by "Generator", on the first scene. */
    public static File putSong(DPProject project) throws Exception {
        File song = copy(SONG, project.getMusicDir());
        DPSongInfo info = new DPSongInfo(song.getPath(), "Tone", "Generator");
        info.localFilePath = song.getPath();
        // The project must already have a first scene.
        project.getScene(0).mMusic = new DPMusicClip(info);
        return song;
    }

    /** Puts the test song, "Tone" by "Generator", in the device's music library (host.DeviceMediaStore). */
    public static void putSongInLibrary() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        File song = copy(SONG, new File(app.getExternalFilesDir(null), "Music"));
        android.net.Uri uri = com.quavovik.pocketvideo.host.DeviceMediaStore.addSong(song.getPath(), "Tone", "Generator");
        // The player is registered by the library Uri, so a player given that Uri knows the song's
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo((int) SONG_MS, 0));
    }

    /** A tone as 16-bit mono PCM in the machine's byte order, as decoders hand sound on; amplitude 1 is full scale. */
    public static ByteBuffer tone(int rate, double hz, double seconds, double amplitude) {
        // Two bytes per sample, with the sample count truncated. For example, 44100 Hz for 2 s
        // gives 88200 samples, or 176400 bytes.
        ByteBuffer buffer = ByteBuffer.allocate((int) (rate * seconds) * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; buffer.hasRemaining(); i++) {
            // Amplitude 1 peaks at 0x7fff (32767). Keep it within 0..1, since a larger peak wraps
            // in the cast to short.
            buffer.putShort((short) (amplitude * 0x7fff * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        // The buffer is flipped so reading starts at the first sample.
        buffer.flip();
        return buffer;
    }

    /** Saves the project, asking again while an earlier save is still running. */
    public static void save(DPProject project) throws Exception {
        // The save's callback counts the latch down once a save has finished.
        final java.util.concurrent.CountDownLatch saved = new java.util.concurrent.CountDownLatch(1);
        long end = System.currentTimeMillis() + 10000;
        while (saved.getCount() > 0 && System.currentTimeMillis() < end) {
            // A save is asked for again every 50 ms until one finishes, for up to 10 s in all.
            project.saveInBackground(saved::countDown);
            saved.await(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        if (saved.getCount() > 0) {
            throw new AssertionError("project not saved");
        }
    }
}
