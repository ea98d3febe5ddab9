package com.quavovik.pocketvideo.movie.soundfile;

import static org.junit.Assert.assertEquals;

import com.quavovik.pocketvideo.TestMedia;

import org.junit.Test;

public class SoundFileTest {

    private static int frames(String name) throws Exception {
        // Reads the file straight from the test resources under /media/.
        return SoundFile.create(TestMedia.class.getResource("/media/" + name).getPath(), null).getFrameGains().length;
    }

    /** An AAC song's waveform has a gain for each frame of its sound track, not of its video track. */
    @Test
    public void anMp4OrM4aGivesTheFramesOfItsSoundTrack() throws Exception {
        assertEquals(34, frames(TestMedia.VOICE));
        assertEquals(88, frames(TestMedia.CLIP));
    }
}
