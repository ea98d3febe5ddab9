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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.layout(main);
        android.support.v7.widget.RecyclerView projects = main.findViewById(R.id.projects);
        TestSupport.tapOnScreen(projects.getChildAt(1));
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        project = ProjectManager.getInstance().getCurrentProject();
        TestSupport.layout(editor);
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
