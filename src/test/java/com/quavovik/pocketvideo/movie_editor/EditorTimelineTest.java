package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.host.DeviceCodecs;
import com.quavovik.pocketvideo.model.DPVoiceOver;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditorTimelineTest extends EditorTestCase {

    private RecyclerView clips() {
        return editor.findViewById(R.id.clips_list);
    }

    @Test
    public void timelineShowsTheClipsAndAddsATitleClip() throws Exception {
        openEditor(2);
        RecyclerView clips = clips();
        // One cell per clip, plus one for adding.
        assertEquals(3, clips.getAdapter().getItemCount());

        clips.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.add_clip).performClick();
        // The third item of the add dialog, then the first of the next, adds a 3000 ms title clip.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> project.getSceneCount() == 3);

        assertEquals(3000, project.getScene(2).getVideo().getDuration());
        assertEquals(4, clips.getAdapter().getItemCount());
        // the new title clip opens in the scene editor
        TestSupport.layout(editor);
        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SceneFragment);
    }

    @Test
    public void clipsAreReorderedAndOneIsDeletedOnTheTrash() throws Exception {
        openEditor(3);
        String first = project.getScene(0).mSceneID;
        String second = project.getScene(1).mSceneID;
        ClipsAdapter adapter = (ClipsAdapter) clips().getAdapter();

        // what the clip strip's drag does when a clip passes its neighbour
        adapter.moveItem(0, 1);
        assertEquals(second, project.getScene(0).mSceneID);
        assertEquals(first, project.getScene(1).mSceneID);

        // a long press picks up a clip, and dropping it on the trash box deletes it
        TestSupport.layout(editor);
        RecyclerView clips = clips();
        View cell = clips.findViewHolderForAdapterPosition(1).itemView;
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_DOWN, x, y);
        // A second of idle lets the long press fire.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        TestSupport.layout(editor);
        int[] trash = new int[2];
        int[] list = new int[2];
        View icon = editor.findViewById(R.id.trash_box);
        icon.getLocationInWindow(trash);
        clips.getLocationInWindow(list);
        float toX = trash[0] + icon.getWidth() / 2f - list[0];
        // Drop point in the strip's coordinates: the trash icon's centre, 20 px lower.
        float toY = trash[1] + icon.getHeight() / 2f - list[1] + 20;
        // up off the strip first, so it passes no other clip, then across to the trash box
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, x, (y + toY) / 2);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, x, toY);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, (x + toX) / 2, toY);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, toX, toY);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_UP, toX, toY);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2, project.getSceneCount());
        assertEquals(second, project.getScene(0).mSceneID);
        // The deleted clip sat at position 1, which after the swap was the first one.
        assertTrue(!first.equals(project.getScene(1).mSceneID));
        // Two clips plus the add cell.
        assertEquals(3, adapter.getItemCount());
    }

    /** How strongly the left channel of 48 kHz stereo PCM holds hz between from and to seconds (Goertzel). */
    private static double strength(ShortBuffer stereo, double hz, double from, double to) {
        // Goertzel's 2·cos(2πf/48000); for 440 Hz that is 2·cos(0.0576) ≈ 1.9967.
        double coefficient = 2 * Math.cos(2 * Math.PI * hz / 48000), previous = 0, before = 0;
        int start = (int) (from * 48000), end = (int) (to * 48000);
        for (int i = start; i < end; i++) {
            // Index 2·i is the left sample of frame i.
            double next = stereo.get(2 * i) + coefficient * previous - before;
            before = previous;
            previous = next;
        }
        // Dividing by the sample count lets windows of different length compare; a steady sine of
        // amplitude A gives about A/2.
        return Math.sqrt(previous * previous + before * before - coefficient * previous * before) / (end - start);
    }

    @Test
    @Config(shadows = {DeviceCodecs.Extractor.class, DeviceCodecs.Codec.class})
    public void finishRendersTheMovieAndOpensTheShareScreen() throws Exception {
        prepareProject(1);
        // The fake codecs work at the project's size, so frame sizes below match.
        DeviceCodecs.install(project.getVideoWidth(), project.getVideoHeight());
        // the media as the device's decoders give them: the clip's 440 Hz tone, the song at 1 kHz
        // and the voice-over's 1.5 s at 2.5 kHz, set 0.3 s into the scene
        DeviceCodecs.addClip(project.getScene(0).getVideo().getVideoPath());
        File song = TestMedia.putSong(project);
        DeviceCodecs.addSound(song.getPath(), 44100, 1000, 3);
        project.assignMusic(0, 0, 1);
        File voice = TestMedia.copy(TestMedia.VOICE, project.getDir());
        DeviceCodecs.addSound(voice.getPath(), 22050, 2500, 1.5);
        project.getScene(0).mVoiceOver = new DPVoiceOver(voice.getPath());
        // The voice plays from 0.3 s to 1.8 s of the scene. The checks stay 0.05 s clear of both
        // ends.
        project.getScene(0).mVoiceOver.setTrimRange(300, 1800);
        startEditor();

        editor.findViewById(R.id.finish).performClick();
        TestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        android.content.Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.quavovik.pocketvideo.share.ShareActivity.class.getName(), share.getComponent().getClassName());
        String movie = share.getStringExtra("exported_video_path");
        assertTrue(movie.contains("exported_videos/pocketvideo_"));
        // every frame of the clip reached the H.264 encoder and the muxer, after the sound
        int frame = project.getVideoWidth() * project.getVideoHeight() * 3 / 2;
        // One YUV 4:2:0 frame is w·h·3/2 bytes, e.g. 1280x720 gives 1,382,400. The file holds 20
        // of them plus the encoded sound.
        assertEquals(20L * frame + DeviceCodecs.encodedSound.size(), new File(movie).length());

        // the AAC encoder got the mix: 2 s at 48 kHz, the clip's sound and the music fading out
        // over the last scene's 2 s, the voice-over at full volume for its 1.5 s after 0.3 s of silence
        ShortBuffer sound = ByteBuffer.wrap(DeviceCodecs.encodedSound.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Shorts / 2 channels / 48000 Hz gives seconds.
        assertEquals(2.0, sound.remaining() / 2 / 48000.0, 0.05);
        assertTrue(strength(sound, 440, 0, 0.25) > 3000);
        // Near the end, at least four times weaker than at the start: the fade-out.
        assertTrue(strength(sound, 440, 0, 0.25) > 4 * strength(sound, 440, 1.7, 1.95));
        assertTrue(strength(sound, 1000, 0, 0.25) > 500);
        assertTrue(strength(sound, 1000, 0, 0.25) > 4 * strength(sound, 1000, 1.7, 1.95));
        // Before 0.3 s there is no voice.
        assertEquals(0, strength(sound, 2500, 0.05, 0.25), 20);
        assertEquals(4000, strength(sound, 2500, 0.35, 1.75), 200);
        assertEquals(0, strength(sound, 2500, 1.85, 1.95), 20);
    }

    @Test
    @Config(shadows = {DeviceCodecs.Extractor.class, DeviceCodecs.Codec.class})
    public void thePreviewPlaysTheClipsInTurnAndHighlightsThePlayingOne() throws Exception {
        prepareProject(2);
        DeviceCodecs.install(project.getVideoWidth(), project.getVideoHeight());
        DeviceCodecs.addClip(project.getScene(0).getVideo().getPlaybackPath());
        DeviceCodecs.addClip(project.getScene(1).getVideo().getPlaybackPath());
        // the first scene's song is one that the device's player refuses; the clips play on without it
        File song = TestMedia.putSong(project);
        // The shadow player throws this IOException when given the song's path.
        org.robolectric.shadows.ShadowMediaPlayer.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(song.getPath()), new java.io.IOException("unreadable"));
        startEditor();
        View second = clips().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.blinking_border);
        assertEquals(View.GONE, second.getVisibility());
        // a device's window gives the preview its surface; the host tells the timeline as the system would
        EditorFragment timeline = (EditorFragment) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        // Robolectric gives no window surface, so surfaceCreated is called directly.
        timeline.surfaceCreated(((com.quavovik.pocketvideo.view.FixedAspectGLSurfaceView) editor.findViewById(R.id.preview)).getHolder());

        TestSupport.waitFor(() -> second.getVisibility() == View.VISIBLE);
        View first = clips().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.blinking_border);
        assertEquals(View.GONE, first.getVisibility());

        // opening a clip in the scene editor stops the timeline's player
        clips().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bg).performClick();
        // The stop shows as the "video play thread" being gone.
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("video play thread")));
    }

    @Test
    public void theClipStripAndTheMusicStripScrollTogether() throws Exception {
        openEditor(12);
        RecyclerView clips = clips();
        View music = editor.findViewById(R.id.music_list);
        // scrollOffset is private, so it is read through reflection.
        java.lang.reflect.Field offset = com.quavovik.pocketvideo.view.MusicControlView.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);

        clips.scrollBy(150, 0);
        TestSupport.idle();
        // The music strip must follow the clip strip's 150 px, within 1.
        assertEquals(150f, ((Number) offset.get(music)).floatValue(), 1f);
    }
}
