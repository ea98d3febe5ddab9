package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.host.DeviceMediaStore;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MusicLibraryTest extends EditorTestCase {

    @Test
    public void aSongFromTheMusicLibraryGoesOnASceneAndComesOff() throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        TestMedia.putSongInLibrary();
        openEditor(1);

        // the music strip's add cell, then the device's music library
        View strip = editor.findViewById(R.id.music_list);
        float cell = 70 * editor.getResources().getDisplayMetrics().density;
        TestSupport.tap(strip, cell / 2, strip.getHeight() / 2f);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.layout(editor);

        RecyclerView songs = editor.findViewById(R.id.songsList);
        assertEquals(1, songs.getAdapter().getItemCount());
        View row = songs.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tone", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        editor.findViewById(R.id.done).performClick();
        TestSupport.waitFor(() -> project.getScene(0).getMusic() != null);
        assertEquals("Tone", project.getScene(0).getMusic().getSongTitle());
        assertTrue(new File(project.getScene(0).getMusic().mFilePath).getParentFile().equals(project.getMusicDir()));

        // dropping the music cell on the trash takes the song off the scene
        TestSupport.layout(editor);
        java.lang.reflect.Method removeClip = EditorFragment.class.getDeclaredMethod("removeClip", int.class);
        removeClip.setAccessible(true);
        removeClip.invoke(editor.getSupportFragmentManager().findFragmentById(R.id.container), 0);
        assertNull(project.getScene(0).getMusic());
    }
}
