/*
 * Drives the editor's music library under Robolectric. Each test registers the DeviceMediaStore
 * provider under the "media" authority before putting songs in the library through TestMedia, then
 * opens the editor and the library list. The first test picks the only song and confirms with
 * Done. It checks that the scene's music has the song's title and a file in the project's music
 * folder, then takes the music off again through the fragment's private removeClip. The second
 * test fills the list with thirty songs and checks that the check mark follows the tapped song,
 * not the row views the list reuses.
 */
package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

public class MusicLibraryTest extends EditorTestCase {

    @Test
    public void aSongFromTheMusicLibraryGoesOnASceneAndComesOff() throws Exception {
        // The provider is set up before any song is added and before the editor opens, the same
        // order the second test keeps.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        TestMedia.putSongInLibrary();
        openEditor(1);

        RecyclerView songs = openMusicLibrary();
        assertEquals(1, songs.getAdapter().getItemCount());
        View row = songs.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tone", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        editor.findViewById(R.id.done).performClick();
        // The music is not read back right after Done: waitFor polls until scene 0 has music
        // before anything is asserted about it.
        TestSupport.waitFor(() -> project.getScene(0).getMusic() != null);
        assertEquals("Tone", project.getScene(0).getMusic().getSongTitle());
        // The music's file must sit directly in the project's music folder, one level down, not
        // deeper.
        assertTrue(new File(project.getScene(0).getMusic().mFilePath).getParentFile().equals(project.getMusicDir()));

        // dropping the music cell on the trash takes the song off the scene
        TestSupport.layout(editor);
        // removeClip is private, so it is reached by reflection and called on the EditorFragment
        // held in the container, with index 0.
        java.lang.reflect.Method removeClip = EditorFragment.class.getDeclaredMethod("removeClip", int.class);
        removeClip.setAccessible(true);
        removeClip.invoke(editor.getSupportFragmentManager().findFragmentById(R.id.container), 0);
        assertNull(project.getScene(0).getMusic());
    }

    @Test
    public void theChosenSongAloneStaysMarkedAsTheListScrolls() throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        for (int i = 0; i < 30; i++) {
            TestMedia.putSongInLibrary();
        }
        openEditor(1);
        RecyclerView songs = openMusicLibrary();
        TestSupport.tapOnScreen(songs.findViewHolderForAdapterPosition(0).itemView);

        // scrolled to the end and back, only the chosen song's row shows the check
        for (int position : new int[] {29, 0}) {
            songs.scrollToPosition(position);
            TestSupport.layout(editor);
            // Only the rows attached after the scroll are checked. After scrolling to position 29
            // and back to 0, a check mark left on a reused row view would fail here.
            for (int i = 0; i < songs.getChildCount(); i++) {
                View row = songs.getChildAt(i);
                // getChildAdapterPosition maps each attached row back to its song, and only
                // position 0 was tapped.
                boolean chosen = songs.getChildAdapterPosition(row) == 0;
                assertEquals(chosen ? View.VISIBLE : View.GONE, row.findViewById(R.id.check).getVisibility());
            }
        }
    }
}
