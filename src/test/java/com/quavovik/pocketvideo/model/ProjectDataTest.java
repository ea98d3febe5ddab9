/*
 * Checks the project model against real sample media. Each test builds a project of sample clips
 * through ProjectManager and changes its scenes, music, voice-over or text overlays. Most tests
 * then save the project and read it back by name, comparing the live object with what the saved
 * files give. projectWithClips loads a new project before any clip goes in, and reloaded saves
 * before a second DPProject reloads from disk.
 */
package com.quavovik.pocketvideo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovik.pocketvideo.AppTestCase;
import com.quavovik.pocketvideo.TestMedia;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class ProjectDataTest extends AppTestCase {

    /**
     * Each copy of the sample clip goes into its own folder (import0, import1 and so on) under the
     * project's directory, and a clip the project refuses fails the test at once.
     */
    private static DPProject projectWithClips(int count) throws Exception {
        DPProject project = ProjectManager.getInstance().createProject();
        project.reload();
        for (int i = 0; i < count; i++) {
            File clip = TestMedia.copy(TestMedia.CLIP, new File(project.getDir(), "import" + i));
            assertTrue(project.addClip(DPVideoClip.create(clip.getPath(), null)));
        }
        return project;
    }

    /**
     * The result is a separate object built only from what save wrote, so any field that is not
     * saved shows up as a difference from the original.
     */
    private static DPProject reloaded(DPProject project) throws Exception {
        TestMedia.save(project);
        DPProject copy = new DPProject(project.projectName, false);
        copy.reload();
        return copy;
    }

    @Test
    public void clipsFromAnMp4AreSavedAndLoadedBack() throws Exception {
        DPProject project = projectWithClips(2);
        DPVideoClip clip = project.getScene(0).getVideo();
        assertEquals(TestMedia.CLIP_MS, clip.getDuration());
        // the key frames every half second, as MP4Parser reads them from the file
        assertEquals(4, clip.getSegments().length);
        assertEquals(1280, project.getOutputWidth());

        DPProject loaded = reloaded(project);
        // Two clips give two scenes; the second scene's ID and the summed duration, twice CLIP_MS,
        // must survive the save.
        assertEquals(2, loaded.getSceneCount());
        assertEquals(clip.getVideoPath(), loaded.getScene(0).getVideo().getVideoPath());
        assertEquals(project.getScene(1).mSceneID, loaded.getScene(1).mSceneID);
        assertEquals(2 * TestMedia.CLIP_MS, loaded.getTotalDuration());
    }

    @Test
    public void musicRunsAcrossScenesAndComesOff() throws Exception {
        DPProject project = projectWithClips(3);
        TestMedia.putSong(project);

        // One song run over all three scenes gives a single cell counting three, carrying the
        // song's title and artist. The first scene plays the music, the middle one leaves the run
        // open and the last one closes it.
        project.assignMusic(0, 0, 3);
        List<DPMusicCellInfo> cells = project.getMusicCells();
        DPMusicCellInfo music = cells.get(0);
        assertEquals(3, music.count);
        assertEquals("Tone", music.title);
        assertEquals("Generator", music.artist);
        assertTrue(project.getRenderingInfo(0).isMusic());
        assertFalse(project.getRenderingInfo(1).closed);
        assertTrue(project.getRenderingInfo(2).closed);
        assertEquals(TestMedia.SONG_MS, reloaded(project).getScene(2).getMusic().mDuration);

        // Clearing from the run's first scene takes the music off every scene the run covered.
        project.clearMusicRunFrom(0);
        for (DPMovieScene scene : project.getScenes()) {
            assertNull(scene.getMusic());
        }
    }

    @Test
    public void aMusicRunEndsWhereAnotherSongFollows() throws Exception {
        DPProject project = projectWithClips(3);
        File song = TestMedia.copy(TestMedia.SONG, project.getMusicDir());
        DPSongInfo first = new DPSongInfo(song.getPath(), "First", "A");
        first.localFilePath = song.getPath();
        // Scenes 0 and 1 hold clips of the same song and scene 2 a different one. After
        // updateMusicLinks the run closes at scene 1, and the strip shows one cell per song, two
        // in all.
        project.getScene(0).mMusic = new DPMusicClip(first);
        project.getScene(1).mMusic = new DPMusicClip(project.getScene(0).mMusic);
        File other = TestMedia.copy(TestMedia.SONG, new File(project.getDir(), "other"));
        DPSongInfo second = new DPSongInfo(other.getPath(), "Second", "B");
        second.localFilePath = other.getPath();
        project.getScene(2).mMusic = new DPMusicClip(second);
        project.updateMusicLinks();

        assertFalse(project.getRenderingInfo(0).closed);
        assertTrue(project.getRenderingInfo(1).closed);
        assertEquals(2, project.getMusicCells().size());
    }

    @Test
    public void voiceOverIsAttachedTrimmedAndDeleted() throws Exception {
        DPProject project = projectWithClips(1);
        DPMovieScene scene = project.getScene(0);
        File voice = TestMedia.copy(TestMedia.VOICE, project.getDir());
        scene.setVoiceOver(new DPVoiceOver(voice.getPath()));
        assertEquals(TestMedia.VOICE_MS, scene.mVoiceOver.getDuration());

        // The range is set in milliseconds and read in microseconds, so a 500 ms start reads back
        // as 500_000 µs, and that start survives a save.
        scene.mVoiceOver.setTrimRange(500, 500 + scene.mVoiceOver.getDuration());
        assertEquals(500_000, scene.mVoiceOver.getStartTimeUs());
        assertEquals(2_000_000, scene.mVoiceOver.getEndTimeUs());
        assertEquals(500_000, reloaded(project).getScene(0).mVoiceOver.getStartTimeUs());

        // With its file deleted and the reference dropped, the scene has no voice-over after a
        // save and reload.
        assertTrue(new File(scene.mVoiceOver.getPath()).delete());
        scene.mVoiceOver = null;
        assertNull(reloaded(project).getScene(0).mVoiceOver);
    }

    @Test
    public void textOverlaysNewCopiedAndOfTheFirstStreamVersionAreWhole() throws Exception {
        projectWithClips(1);
        DPTextInfo text = null;
        // Each of forty new overlays must name a known font and a motion type in the range from 0
        // up to, but not including, MOTION_TYPE_COUNT.
        for (int i = 0; i < 40; i++) {
            text = new DPTextInfo("Hello", BlendMode.BLEND_NORMAL);
            assertNotNull(DPTextInfo.getFontName(text.fontType));
            assertTrue(text.motionType >= 0 && text.motionType < DPTextInfo.MOTION_TYPE_COUNT);
        }
        // The copy constructor keeps resizeMode while taking the new text.
        text.resizeMode = 1;
        assertEquals(1, new DPTextInfo(text, "Bye").resizeMode);

        // an overlay saved in the stream's first version, before insets, loads and saves again
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(saved)) {
            out.writeObject(text);
        }
        byte[] bytes = saved.toByteArray();
        // The scan stops at the first position where the marker byte, a zero two bytes on and a 3
        // five bytes on all match. The byte five on is the one set to 1 as the version.
        int block = 0;
        while (!(bytes[block] == 0x77 && bytes[block + 2] == 0 && bytes[block + 5] == 3)) {
            block++;
        }
        // version 1's data block: the same fields without the last four floats and two ints
        bytes[block + 5] = 1;
        // The byte after the marker serves as the block's length. Taking 24 from it drops four
        // 4-byte floats and two 4-byte ints, and the two writes copy everything up to the new end,
        // then everything after the 24 skipped bytes.
        bytes[block + 1] -= 24;
        java.io.ByteArrayOutputStream version1 = new java.io.ByteArrayOutputStream();
        version1.write(bytes, 0, block + 2 + bytes[block + 1]);
        version1.write(bytes, block + 2 + bytes[block + 1] + 24, bytes.length - (block + 2 + bytes[block + 1] + 24));
        DPTextInfo loaded = (DPTextInfo) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(version1.toByteArray())).readObject();
        assertEquals("Hello", loaded.text);
        // Writing the version-1 object out again must not throw.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(loaded);
    }
}
