/*
 * Walks a new user's path through the timeline and scene-editor tutorials on a laid-out
 * EditorActivity, asserting at each step which description or bubble text is on screen. The long
 * test adds a title clip with a searched GIF sticker, two gallery clips through a registered media
 * provider, a drag along the clip strip and a library song, then the scene editor's tour; each
 * action advances the tutorial to its next text. Helpers look views up afresh each time and wait
 * on the project's model before laying out again. A shorter test quits at the start and checks
 * that the app is unlocked.
 */
package com.quavovik.pocketvideo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovik.pocketvideo.EditorActivity;
import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.StandIns;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.host.DeviceMediaStore;
import com.quavovik.pocketvideo.movie_editor.SceneFragment;
import com.quavovik.pocketvideo.util.TutorialManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The tutorials as a new user meets them: a new project from the project list, on a laid-out screen. */
public class TutorialViewTest extends EditorTestCase {

    /** The timeline's tutorial; the timeline makes its views again when the scene editor closes. */
    private TutorialView timeline() {
        return editor.findViewById(R.id.tutorial);
    }

    /** The text that the tutorial's view with this id shows, which must be on screen. */
    private static void assertShows(View tutorial, int id, int text) {
        // Visibility is checked first, with the view's text in the failure message, and then the
        // exact string.
        TextView view = tutorial.findViewById(id);
        assertTrue(view.getText() + " does not show", view.isShown());
        assertEquals(tutorial.getContext().getString(text), view.getText().toString());
    }

    private RecyclerView clips() {
        return editor.findViewById(R.id.clips_list);
    }

    private Fragment shown(int container) {
        return editor.getSupportFragmentManager().findFragmentById(container);
    }

    private SceneFragment scene() {
        // The cast fails if the container holds any other fragment, and giveSurface runs on every
        // lookup before the scene is used.
        SceneFragment scene = (SceneFragment) shown(R.id.container);
        giveSurface(scene);
        return scene;
    }

    /** The add cell's menu, then a video from the device's gallery. */
    private void addGalleryClip(File video) throws Exception {
        int count = project.getSceneCount();
        // The add cell follows the last scene, at adapter position count; menu item 1 opens the
        // gallery chooser.
        tap(clips().findViewHolderForAdapterPosition(count).itemView.findViewById(R.id.add_clip));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The chooser is answered with a content URI that DeviceMediaStore.add makes for the file;
        // the scene count going up by one shows that the import finished.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(DeviceMediaStore.add(video.getPath())));
        TestSupport.waitFor(() -> project.getSceneCount() == count + 1);
        TestSupport.layout(editor);
    }

    /** Two taps on the text in the middle of the preview open it; the typed title is committed. */
    private void typeTitle(SceneFragment scene, String title) {
        View preview = scene.getView().findViewById(R.id.preview);
        TestSupport.tapOnScreen(preview);
        TestSupport.tapOnScreen(preview);
        ((EditText) scene.getView().findViewById(R.id.input_text)).setText(title);
        // ok_edit commits the typed text; until then the title is empty and a save is refused.
        tap(scene.getView().findViewById(R.id.ok_edit));
    }

    private void saveScene(SceneFragment scene) throws Exception {
        tap(scene.getView().findViewById(R.id.ok_btn));
        TestSupport.waitFor(() -> {
            // Layout runs inside the wait, so the fragment change after saving is applied before
            // the container is checked.
            TestSupport.layout(editor);
            return !(shown(R.id.container) instanceof SceneFragment);
        });
    }

    @Test
    public void theTimelineAndSceneTutorialsAreFollowedToTheirEnd() throws Exception {
        StandIns.start();
        // Registers the media provider under the media authority, so the URIs DeviceMediaStore.add
        // returns resolve during gallery imports.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openFromProjectList(0, R.id.add_project);

        assertShows(timeline(), R.id.description, R.string.tutorial_start);
        tap(timeline().findViewById(R.id.continue_btn));
        assertShows(timeline(), R.id.description, R.string.create_title);
        assertTrue(timeline().findViewById(R.id.bubble).isShown());

        // a title clip of 3 s, opened in the scene editor on its background picker
        tap(clips().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_clip));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> project.getSceneCount() == 1);
        TestSupport.layout(editor);
        SceneFragment title = scene();
        View picker = shown(R.id.scene_edit).getView();
        EditText search = picker.findViewById(R.id.search);
        search.setText("party\n");
        RecyclerView gifs = picker.findViewById(R.id.gifsList);
        // The party search gives 8 GIFs; layout inside the wait lets the list bind its adapter.
        TestSupport.waitFor(() -> {
            TestSupport.layout(editor);
            return gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 8;
        });
        tap(gifs.findViewHolderForAdapterPosition(0).itemView);
        TestSupport.waitFor(() -> project.getScene(0).getDecoration().getStickerCount() == 2);
        TestSupport.layout(editor);

        TutorialView sceneTutorial = title.getView().findViewById(R.id.tutorial);
        assertShows(sceneTutorial, R.id.description, R.string.tutorial_inputtext);
        tap(sceneTutorial.findViewById(R.id.continue_btn));
        // Continue hides the scene tutorial until the next event that has a text of its own.
        assertFalse(sceneTutorial.isShown());
        // saving before the title is typed is refused with an alert, which OK dismisses
        tap(title.getView().findViewById(R.id.ok_btn));
        // The refused save brings the tutorial back with its alert text instead of leaving the
        // scene.
        assertShows(sceneTutorial, R.id.description, R.string.tutorial_alert_edittext);
        tap(sceneTutorial.findViewById(R.id.continue_btn));
        assertFalse(sceneTutorial.isShown());
        typeTitle(title, "My trip");
        assertShows(sceneTutorial, R.id.description, R.string.tutorial_endtext);
        tap(sceneTutorial.findViewById(R.id.continue_btn));
        assertFalse(sceneTutorial.isShown());
        saveScene(title);

        // two clips from the gallery
        File video = TestMedia.copy(TestMedia.CLIP, new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM"));
        assertShows(timeline(), R.id.description, R.string.record_import);
        addGalleryClip(video);
        // After one import the timeline asks for another, and only the second import moves it on
        // to reordering.
        assertShows(timeline(), R.id.description, R.string.add_one_more);
        addGalleryClip(video);

        // a clip dragged along the strip, then the trash box explained; when the editor is made
        // again after a drag, as on turning the phone, the drag is asked for again
        for (int drag = 0; drag < 2; drag++) {
            if (drag == 1) {
                // editor is reassigned, so every helper reads the new activity's views from then
                // on.
                editor = Robolectric.buildActivity(EditorActivity.class, editor.getIntent()).setup().get();
                TestSupport.layout(editor);
            }
            assertShows(timeline(), R.id.description, R.string.learn_reorder_clips);
            assertShows(timeline(), R.id.bubble_text, R.string.drag_and_drop);
            View cell = clips().findViewHolderForAdapterPosition(1).itemView;
            float x = cell.getLeft() + cell.getWidth() / 2f;
            float y = cell.getTop() + cell.getHeight() / 2f;
            // Down at the middle of the cell at position 1, held a second before moving so a long
            // press can start the drag, then moved one cell width right in two steps and lifted.
            TestSupport.touch(clips(), MotionEvent.ACTION_DOWN, x, y);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestSupport.touch(clips(), MotionEvent.ACTION_MOVE, x + cell.getWidth() / 2f, y);
            TestSupport.touch(clips(), MotionEvent.ACTION_MOVE, x + cell.getWidth(), y);
            TestSupport.touch(clips(), MotionEvent.ACTION_UP, x + cell.getWidth(), y);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestSupport.layout(editor);
        }
        // After the drag, the bubble explains deleting by dragging; a tap on the overlay moves on.
        assertShows(timeline(), R.id.bubble_text, R.string.dragging_can_delete);
        tap(timeline().findViewById(R.id.overlay));

        // a song from the device's music library
        assertShows(timeline(), R.id.description, R.string.add_song);
        assertShows(timeline(), R.id.bubble_text, R.string.tap_here);
        TestMedia.putSongInLibrary();
        RecyclerView songs = openMusicLibrary();
        // The first library row is chosen and done assigns it; the wait is on scene 0 having
        // music.
        tap(songs.findViewHolderForAdapterPosition(0).itemView);
        tap(editor.findViewById(R.id.done));
        TestSupport.waitFor(() -> project.getScene(0).getMusic() != null);
        TestSupport.layout(editor);
        assertShows(timeline(), R.id.description, R.string.timeline_tutorial_finished);
        tap(timeline().findViewById(R.id.continue_btn));

        // the scene editor's tour, one tap on the overlay a step
        assertShows(timeline(), R.id.description, R.string.move_to_scene_tutorial);
        // the clip's frame around its thumbnail
        TestSupport.tapOnScreen(clips().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bg), 1, 1);
        TestSupport.layout(editor);
        SceneFragment clip = scene();
        sceneTutorial = clip.getView().findViewById(R.id.tutorial);
        assertShows(sceneTutorial, R.id.description, R.string.magic_happens);
        tap(sceneTutorial.findViewById(R.id.continue_btn));
        // Each of these seven bubble steps advances on one overlay tap, in this order; a change in
        // the tour's order fails at the first text that differs.
        for (int step : new int[] {R.string.trim_and_cut, R.string.adjust_volume, R.string.add_text, R.string.add_stickers,
                R.string.add_filters, R.string.import_sticker, R.string.reuse_compositions}) {
            assertShows(sceneTutorial, R.id.bubble_text, step);
            tap(sceneTutorial.findViewById(R.id.overlay));
        }
        assertShows(sceneTutorial, R.id.description, R.string.finish_editor_tutorial);
        tap(sceneTutorial.findViewById(R.id.continue_btn));
        assertFalse(sceneTutorial.isShown());
        saveScene(clip);

        assertShows(timeline(), R.id.description, R.string.vlog_complete);
        tap(timeline().findViewById(R.id.continue_btn));
        assertFalse(timeline().isShown());
        // The last continue hides the timeline tutorial and sets TutorialManager's
        // tutorialFinished.
        assertTrue(TutorialManager.getInstance().tutorialFinished);
    }

    @Test
    public void theTutorialIsQuitFromItsStart() throws Exception {
        openFromProjectList(0, R.id.add_project);
        TutorialView tutorial = timeline();
        tap(tutorial.findViewById(R.id.quit));
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 is clicked through the list itself, so the dialog's item listener runs as for a
        // real tap.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        TestSupport.layout(editor);

        assertFalse(tutorial.isShown());
        // Quitting at the start hides the tutorial and leaves TutorialManager unlocked.
        assertTrue(TutorialManager.getInstance().isUnlocked());
    }
}
