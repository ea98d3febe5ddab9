package com.quavovik.pocketvideo;

import static org.robolectric.Shadows.shadowOf;

import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.movie_editor.SceneFragment;

import java.io.File;

import org.robolectric.Robolectric;

/** Tests that open the editor on a project of clips made from the test MP4, as the project list does. */
public abstract class EditorTestCase extends AppTestCase {
    protected DPProject project;
    protected EditorActivity editor;

    protected void openEditor(int clips) throws Exception {
        prepareProject(clips);
        startEditor();
    }

    protected void prepareProject(int clips) throws Exception {
        project = ProjectManager.getInstance().createProject();
        project.reload();
        for (int i = 0; i < clips; i++) {
            File clip = TestMedia.copy(TestMedia.CLIP, new File(project.getDir(), "import" + i));
            project.addClip(DPVideoClip.create(clip.getPath(), null));
        }
    }

    /** The saved project is opened from the project list, as a user opens one again. */
    protected void startEditor() throws Exception {
        TestMedia.save(project);
        openFromProjectList(1, R.id.title);
    }

    /**
     * The app starts on its project list, and a tap on the view with this id in the list's row
     * (a project's, or New on row 0) opens the editor on the current project.
     */
    protected void openFromProjectList(int row, int viewId) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.layout(main);
        android.support.v7.widget.RecyclerView projects = main.findViewById(R.id.projects);
        TestSupport.tapOnScreen(projects.getChildAt(row).findViewById(viewId));
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        project = ProjectManager.getInstance().getCurrentProject();
        TestSupport.layout(editor);
    }

    /** A tap on the view where it shows, then the display's frames while the screen's animations run. */
    protected void tap(android.view.View view) {
        TestSupport.tapOnScreen(view);
        TestSupport.frames(editor);
    }

    /** The music strip's add cell, then the device's music library: its list of songs. */
    protected android.support.v7.widget.RecyclerView openMusicLibrary() {
        android.view.View strip = editor.findViewById(R.id.music_list);
        float cell = 70 * editor.getResources().getDisplayMetrics().density;
        TestSupport.tapOnScreen(strip, cell / 2, strip.getHeight() / 2f);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.layout(editor);
        return editor.findViewById(R.id.songsList);
    }

    /** Taps the clip's cell on its frame around the thumbnail, which opens it in the scene editor. */
    protected SceneFragment openScene(int index) {
        android.support.v7.widget.RecyclerView clips = editor.findViewById(R.id.clips_list);
        TestSupport.tapOnScreen(clips.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.bg), 1, 1);
        TestSupport.layout(editor);
        SceneFragment scene = (SceneFragment) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        giveSurface(scene);
        return scene;
    }

    /**
     * A device's window gives the preview its surface while it shows; Robolectric makes none, so
     * the host tells the scene editor as the system would.
     */
    protected static void giveSurface(SceneFragment scene) {
        android.opengl.GLSurfaceView preview = scene.getView().findViewById(R.id.inside_preview);
        scene.surfaceCreated(preview.getHolder());
    }
}
