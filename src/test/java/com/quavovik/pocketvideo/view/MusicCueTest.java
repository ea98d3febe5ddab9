/*
 * Opens the editor on a two-scene project with a song assigned, taps the music strip, and checks
 * that the cue panel shows the song's title and a decoded waveform. It then drags the waveform's
 * start cursor from near the left edge to the middle and checks that scene 0's music start time
 * moves to between 1 and 2 seconds. The waveform is decoded in the background, so the test polls
 * the view's private soundFile field by reflection until it is set.
 */
package com.quavovik.pocketvideo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.movie.soundfile.SoundFile;

import java.lang.reflect.Field;

import org.junit.Test;

public class MusicCueTest extends EditorTestCase {

    @Test
    public void tappingTheMusicShowsItsWaveformAndTheCueMovesItsStart() throws Exception {
        prepareProject(2);
        TestMedia.putSong(project);
        project.assignMusic(0, 0, 2);
        startEditor();

        View strip = editor.findViewById(R.id.music_list);
        // A strip cell is 70 dp wide; converting to pixels with the screen density and tapping at
        // half that width hits the first cell.
        float cell = 70 * editor.getResources().getDisplayMetrics().density;
        TestSupport.tap(strip, cell / 2, strip.getHeight() / 2f);
        TestSupport.layout(editor);

        assertEquals(View.VISIBLE, editor.findViewById(R.id.music_cue_group_bg).getVisibility());
        assertEquals("Tone / Generator", ((TextView) editor.findViewById(R.id.song_title)).getText().toString());

        MusicWaveformView waveform = editor.findViewById(R.id.view_waveform);
        Field soundFile = MusicWaveformView.class.getDeclaredField("soundFile");
        soundFile.setAccessible(true);
        TestSupport.waitFor(() -> {
            try {
                return soundFile.get(waveform) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Read only after the wait, when soundFile is known to be set.
        int[] gains = ((SoundFile) soundFile.get(waveform)).getFrameGains();
        // 3 s of 44.1 kHz MP3 is about 115 frames of 1152 samples, each with its gain
        assertTrue(gains[100] > 0);

        // dragging the start cursor from the song's start moves where the music starts
        TestSupport.touch(waveform, MotionEvent.ACTION_DOWN, 2, waveform.getHeight() / 2f);
        TestSupport.touch(waveform, MotionEvent.ACTION_MOVE, waveform.getWidth() / 2f, waveform.getHeight() / 2f);
        TestSupport.touch(waveform, MotionEvent.ACTION_UP, waveform.getWidth() / 2f, waveform.getHeight() / 2f);
        long start = project.getScene(0).getMusic().mStartTime;
        // The start time is in the failure message, so a miss shows where the drag landed.
        assertTrue(String.valueOf(start), start > 1000 && start < 2000);
    }
}
