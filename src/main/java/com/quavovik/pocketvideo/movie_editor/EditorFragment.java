/*
 * Runs the timeline editor: a scrolling strip of scene cells, a music track kept in scroll sync
 * with it, a GL preview that plays the project's scenes, and an export button. onCreate takes the
 * current DPProject from ProjectManager and creates the MultiSceneMovieManager and ClipsAdapter,
 * so it must run before onCreateView, which wires both into the views. Most edits follow the same
 * path: change the DPProject, save it in the background, rebuild the music cells, then pause the
 * player and hand it the scene list again through initScenes. Preview playback starts in
 * surfaceCreated and its surfaces are cleared in surfaceDestroyed. Export runs in a RenderTask
 * behind a progress dialog, and a finished file path goes to the activity's share screen.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.quavovik.pocketvideo.EditorActivity;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPMusicCellInfo;
import com.quavovik.pocketvideo.model.DPMusicClip;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPSongInfo;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.movie.EglContextManager;
import com.quavovik.pocketvideo.movie.MultiSceneMovieManager;
import com.quavovik.pocketvideo.movie.MovieCreator;
import com.quavovik.pocketvideo.util.TutorialManager;
import com.quavovik.pocketvideo.view.AbsoluteScrollableLayoutManager;
import com.quavovik.pocketvideo.view.ClipCellView;
import com.quavovik.pocketvideo.view.DropTrashBoxView;
import com.quavovik.pocketvideo.view.FixedAspectGLSurfaceView;
import com.quavovik.pocketvideo.view.MusicControlView;
import com.quavovik.pocketvideo.view.MusicCueView;
import com.quavovik.pocketvideo.view.ObservableRecyclerView;
import com.quavovik.pocketvideo.view.TutorialView;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives three kinds of callback: surface lifecycle from the preview, drag end from
 * ClipTouchCallback, and scene actions (move, remove, click, options) from ClipsAdapter.
 */
public class EditorFragment extends Fragment implements SurfaceHolder.Callback, ClipTouchCallback.DragEndListener, ClipsAdapter.ClipActionListener {
    private static String TAG = "TimelineFragment";
    /**
     * Set to this in onCreate; the anonymous listeners call the fragment's private methods through
     * it.
     */
    private EditorFragment self;
    // Movie playback objects
    private MultiSceneMovieManager renderer;
    private RenderTask renderTask;
    private ProgressDialog progressDialog;
    /**
     * Created with the fragment, so onSceneChanged, which the player may call off the UI thread,
     * posts its highlight work back to the fragment's thread.
     */
    private Handler handler = new Handler();
    private DPProject project;
    // Views
    private FixedAspectGLSurfaceView previewView;
    private View finishButton;
    private ObservableRecyclerView clipsList;
    private DropTrashBoxView trashBox;
    private View placeholder;
    private MusicControlView musicControlView;
    private View musicCueGroupBg;
    private MusicCueView musicCueView;
    /**
     * Set by applyAspectRatio, so onClipAdded applies the project's aspect ratio to the preview at
     * most once.
     */
    private boolean aspectSet = false;
    private TutorialView tutorialView;
    /**
     * Passed negated as the last argument of startPlayback; suppressRender sets it, and adding a
     * clip or selecting music clears it.
     */
    private boolean skipRender = false;
    /**
     * Tells commitDrag whether scenes were swapped during the current drag: cleared at drag start,
     * set by onSceneMoved.
     */
    private boolean dirty;
    // Subviews
    private ClipsAdapter clipAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_timeline, container, false);

        clipsList = (ObservableRecyclerView) root.findViewById(R.id.clips_list);
        clipsList.setHasFixedSize(true);
        // Kept final because the music track's scroll listener below drives this layout manager
        // directly.
        final AbsoluteScrollableLayoutManager llm = new AbsoluteScrollableLayoutManager(getActivity(), 70);
        clipsList.setLayoutManager(llm);
        clipsList.setAdapter(clipAdapter);
        // Scrolling the clip strip moves the music track by the same amount.
        clipsList.setOnScrollChangeListener(new ObservableRecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(int scrollX) {
                musicControlView.setScrollX(scrollX);
            }
        });

        // This listener is never removed, so the tutorial overlay is refreshed after every layout
        // pass of the strip.
        clipsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateTutorial();
            }
        });

        // Handle dragging scenes
        final ClipTouchCallback touchCallback = new ClipTouchCallback(getActivity(), clipAdapter, new ClipTouchCallback.DragStateListener() {
            @Override
            public void onDragStart() {
                EditorFragment.this.self.endDrag();
            }

            @Override
            public void onDragStop() {
                EditorFragment.this.self.commitDrag();
            }
        });
        touchCallback.setDragEndListener(this);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        // Returns false so the RecyclerView and ItemTouchHelper still receive every event; the
        // callback only observes the gesture here.
        clipsList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                touchCallback.handleTouch((MotionEvent) e);
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }
        });
        // The list's own touch events also go to the callback, so it sees the parts of the gesture
        // the list keeps after interception.
        clipsList.setOnTouchEventListener(new ObservableRecyclerView.OnTouchEventListener() {
            @Override
            public void onTouchEvent(MotionEvent e) {
                touchCallback.handleTouch(e);
            }
        });
        touchHelper.attachToRecyclerView(clipsList);

        trashBox = (DropTrashBoxView) root.findViewById(R.id.trash_box);
        touchCallback.setDragTarget(trashBox);

        musicControlView = (MusicControlView) root.findViewById(R.id.music_list);
        // Reverse sync: scrolling the music track scrolls the clip strip to the same offset and
        // passes that offset to setScrolledXBypassed.
        musicControlView.setOnScrollChangeListener(new MusicControlView.ScrollOffsetListener() {
            @Override
            public void onScrollOffsetChanged(int scrollOffset) {
                llm.scrollToOffset(scrollOffset);
                clipsList.setScrolledXBypassed(scrollOffset);
            }
        });
        // Music cell actions: add opens the source dialog, a tap opens the cue editor, a cue drag
        // reassigns music, and a drop on the trash box removes it.
        musicControlView.setMusicClipListener(new MusicControlView.MusicClipListener() {
            @Override
            public void onAddTapped(int position) {
                self.showMusicSourceDialog(position);
            }

            @Override
            public void onMusicCellTapped(int position, float scrolledPixels) {
                self.showMusicCue(position, scrolledPixels);
            }

            @Override
            public void onCueAdjusted(int pastLeft, int currentLeft, int currentRight) {
                self.moveMusicClip(pastLeft, currentLeft, currentRight);
            }

            @Override
            public void onCueDropped(int position) {
                self.removeClip(position);
            }
        });
        musicControlView.setDropTarget(trashBox);

        previewView = (FixedAspectGLSurfaceView) root.findViewById(R.id.preview);
        // OpenGL ES 2 context, created through EglContextManager's factory; the scene editor code
        // marks it released via markReleased before leaving this screen.
        previewView.setEGLContextClientVersion(2);
        previewView.setEGLContextFactory(EglContextManager.getInstance());
        previewView.getHolder().addCallback(this);
        finishButton = root.findViewById(R.id.finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRender();
            }
        });
        placeholder = root.findViewById(R.id.placeholder);

        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // The local variable shadows the field; the player builds the GL renderer that draws into
        // the preview, which redraws continuously.
        GLSurfaceView.Renderer renderer = this.renderer.createRenderer();
        previewView.setRenderer(renderer);
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // One-shot listener: it removes itself on the first layout, and if the project has no size
        // yet the aspect ratio is applied later, in onClipAdded.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (project.hasSize()) {
                    applyAspectRatio();
                }
            }
        });

        musicCueGroupBg = root.findViewById(R.id.music_cue_group_bg);
        // The cue backdrop consumes every touch so nothing reaches the views behind it; a press on
        // it closes the cue editor.
        musicCueGroupBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideMusicCue();
                }
                return true;
            }
        });
        musicCueView = (MusicCueView) root.findViewById(R.id.music_cue);

        tutorialView = (TutorialView) root.findViewById(R.id.tutorial);

        return root;
    }

    /**
     * Initializes the music cue panel to edit a music clip
     *
     * @param position
     */
    private void showMusicCue(int position, float offset) {
        // Does nothing if the cue editor is already open; otherwise playback is paused before
        // binding the clip.
        if (musicCueGroupBg.getVisibility() != View.VISIBLE) {
            renderer.pause();
            showMusicCueFor(position, offset);
        }

    }

    /**
     * Called for each step of a drag, so the project order is kept in step with the adapter; the
     * refresh waits until commitDrag.
     */
    @Override
    public void onSceneMoved(int from, int to) {
        dirty = true;
        project.swapScenes(from, to);
    }

    /**
     * Reassigns the music run that started at pastLeft to span currentLeft..currentRight, saves,
     * redraws the music cells, then reloads the paused player.
     */
    private void moveMusicClip(int pastLeft, int currentLeft, int currentRight) {
        project.assignMusic(pastLeft, currentLeft, currentRight);
        project.saveInBackground(null);
        refreshMusicControl();

        renderer.pause();
        if (hasProject()) {
            renderer.initScenes(project.getScenes());
        }
    }

    @Override
    public void onSceneOptions(int position, View cellView) {
        // Lets playback resume and marks the shared EGL context released before the activity opens
        // the scene editor for this position.
        renderer.resume();
        EglContextManager.getInstance().markReleased();
        ((EditorActivity) getActivity()).openScene(position);
    }

    /**
     * A null song leaves the music unchanged, but the player is still reloaded and render
     * suppression is lifted.
     */
    public void onMusicSelected(int position, DPSongInfo song) {
        skipRender = false;

        if (song != null) {
            setMusicClip(position, song);
        }
        if (hasProject()) {
            renderer.initScenes(project.getScenes());
        }

        if (tutorialView != null && tutorialView.isAddMusicPending()) {
            tutorialView.onMusicAdded();
        }
    }

    @Override
    public void onSceneRemoved(int position) {
        // Pauses before removal so the player does not keep playing a scene list that no longer
        // matches; refreshClips then reloads it.
        renderer.pause();
        project.removeScene(position);

        refreshClips(true);
    }

    /**
     * Rebuilds the adapter from scratch; when the project has no scenes nothing is done, so the
     * adapter keeps its current cells.
     */
    private void reloadScenes() {
        if (hasProject()) {
            clipAdapter.initClips();
            clipAdapter.addScenes(project.getScenes());
        }
    }

    /**
     * A null clip only shows a toast: nothing is added, but the rest still runs, ending in a save
     * and refresh.
     */
    public void onClipAdded(final DPVideoClip clip) {
        if (clip == null) {
            Toast.makeText(getActivity(), R.string.failed_to_add_movie, Toast.LENGTH_LONG).show();
        }

        // Read before adding, so it is true only for the clip that turns an empty project into a
        // one-scene project.
        boolean firstAdded = project.isEmpty();

        skipRender = false;
        // addClip returning false shows the length warning; the project's last scene is still
        // added to the adapter below.
        if (clip != null && !project.addClip(clip)) {
            showLengthError();
        }

        if (!aspectSet && project.hasSize()) {
            applyAspectRatio();
        }

        // The first clip fixes the project's output size, so the player's view size is set from it
        // once.
        if (firstAdded && clip != null) {
            int width = project.getOutputWidth();
            int height = project.getOutputHeight();
            renderer.setViewSize(width, height);
        }

        if (clip != null) {
            DPMovieScene scene = project.getLastScene();
            clipAdapter.addScene(scene);
        }

        // Keeps the preview paused after an add; refreshClips below hands the player the new scene
        // list.
        if (renderer.isPlaying()) {
            renderer.pause();
        }

        if (tutorialView != null) {
            tutorialView.onClipAdded();
        }

        refreshClips(true);
    }

    /**
     * Default options when adding a {@link DPMusicClip} to the {@link DPProject}
     *
     * @param sceneIndex
     * @param music
     */
    private void setMusicClip(int sceneIndex, DPSongInfo music) {
        // If the index has no scene, the music goes to the last scene; with no scenes at all the
        // clip is dropped, but the project is still saved.
        DPMusicClip musicClip = new DPMusicClip(music);

        DPMovieScene scene = project.getScene(sceneIndex);
        if (scene == null) {
            scene = project.getLastScene();
        }
        if (scene != null) {
            scene.mMusic = musicClip;
        }

        project.saveInBackground(null);
        refreshMusicControl();
    }

    /**
     * Update adapters and interfaces when the current {@link DPProject} is updated
     *
     * @param save
     */
    public void refreshClips(boolean save) {
        // With save set, the project is written in the background and the music cells rebuilt
        // before views are updated.
        if (save) {
            project.saveInBackground(null);
            refreshMusicControl();
        }

        if (project.getSceneCount() > 0) {
            placeholder.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
            renderer.initScenes(project.getScenes());
        } else {
            placeholder.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
            // With no scenes, -1 makes highlightClip pick the last attached cell, clearing the
            // highlight on all the others.
            highlightClip(-1);
        }

        clipsList.invalidate();
    }

    /**
     * Only affects the next surfaceCreated, which starts playback with its render flag false.
     */
    public void suppressRender() {
        skipRender = true;
    }

    /**
     * The replacement is appended as a new scene through onClipAdded, then the editor opens that
     * last scene: with 4 scenes after the add, showScene(3, 1).
     */
    public void onClipReplaced(DPVideoClip replacement) {
        onClipAdded(replacement);
        renderer.resume();

        int changed = project.getSceneCount();

        EglContextManager.getInstance().markReleased();
        ((EditorActivity) getActivity()).showScene(changed - 1, 1);
    }

    /** The scene editor closed: the strip shows the project's scenes again. */
    public void onSceneClosed() {
        reloadScenes();
        refreshClips(true);
    }

    /**
     * Returns true when the press was consumed by closing the cue editor, false to let the
     * activity handle it.
     */
    public boolean handleBack() {
        if (isMusicCueVisible()) {
            hideMusicCue();
            return true;
        }
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Scenes come from the field, output size from ProjectManager's current project through a
     * local of the same name; playback starts with the suppress flag inverted.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ArrayList<DPMovieScene> scenes = project.getScenes();
        DPProject project = ProjectManager.getInstance().getCurrentProject();
        int width = project.getOutputWidth();
        int height = project.getOutputHeight();
        renderer.startPlayback(scenes, width, height, !skipRender);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player's surfaces are cleared when the preview's surface goes away; surfaceCreated
        // starts playback again.
        renderer.clearSurfaces();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays 0 when the project is missing or has no scenes, which takes the empty branch.
        int sceneCount = 0;
        if (hasProject()) {
            sceneCount = project.getSceneCount();
            reloadScenes();
        }

        if (sceneCount > 0) {
            placeholder.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            // The placeholder is shown here only once the tutorial is unlocked; refreshClips at
            // the end sets visibility again from the scene count.
            if (TutorialManager.getInstance().isUnlocked()) {
                placeholder.setVisibility(View.VISIBLE);
            }
            finishButton.setVisibility(View.INVISIBLE);
        }

        if (tutorialView != null) {
            tutorialView.refresh();
        }

        refreshClips(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets playback resume, dismisses any render dialog and closes the cue editor, which saves
        // pending music edits.
        renderer.resume();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        hideMusicCue();
    }

    @Override
    public void onSceneClicked(int position) {
        // Jumps playback to the tapped scene; the player reports scene changes back through
        // onSceneChanged.
        renderer.playScene(position);
    }

    /**
     * Called from onDragStart: resets dirty for the new drag and pauses playback while cells move.
     */
    private void endDrag() {
        dirty = false;
        renderer.pause();
    }

    private void commitDrag() {
        if (dirty) {
            refreshClips(true);
        }
    }

    /**
     * While the tutorial waits for a reorder step it advances with the trash box and resets the
     * box's drop state.
     */
    @Override
    public void onDragEnd() {
        if (tutorialView != null && tutorialView.isReorderPending()) {
            tutorialView.startReorderClip(trashBox);
            if (trashBox != null) {
                trashBox.onReset();
            }
        }
    }

    /**
     * True only for a non-null project that has scenes, so the player and music cells are never
     * reloaded from an empty project.
     */
    private boolean hasProject() {
        return project != null && project.hasScenes();
    }

    private boolean isMusicCueVisible() {
        return musicCueGroupBg.getVisibility() == View.VISIBLE;
    }

    private void hideMusicCue() {
        if (isMusicCueVisible()) {
            // unbind reports whether the cue was changed; only then are music links recomputed and
            // the project saved.
            final boolean updated = musicCueView.unbind();
            musicCueGroupBg.setVisibility(View.GONE);

            if (updated) {
                project.updateMusicLinks();
                project.saveInBackground(null);
            }

            // The player is reloaded each time the cue closes, whether or not the music changed.
            if (hasProject()) {
                renderer.initScenes(project.getScenes());
            }
        }
    }

    private void refreshMusicControl() {
        if (hasProject()) {
            final List<DPMusicCellInfo> musicCells = project.getMusicCells();

            // The scene count is passed with the cells so the music track can match the clip
            // strip.
            musicControlView.setMusicCells(project.getSceneCount(), musicCells);
        }
    }

    /**
     * Displays a dialog for warning when a clip was trimmed
     */
    private void showLengthError() {
        // Clip too long, show error dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.video_clipped);
        dialogBuilder.setMessage(R.string.video_length_over);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        AlertDialog errorDialog = dialogBuilder.create();
        errorDialog.show();
    }

    private void updateTutorial() {
        if (tutorialView != null) {
            tutorialView.refresh();
        }
    }

    /**
     * Forces the {@link FixedAspectGLSurfaceView} to fit the aspect ratio of the
     * {@link DPProject}
     */
    private void applyAspectRatio() {
        float ratio = project.getAspectRatio();
        previewView.setAspectRatio(ratio);
        aspectSet = true;
    }

    /**
     * Displays a progress dialog while a movie renders from the {@link com.quavovik.pocketvideo.movie.MovieCreator}
     * class
     */
    private void showRenderDialog() {
        // Any previous dialog is dismissed first, so only one render dialog is open at a time.
        dismissRenderDialog();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.rendering_movie);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The cancel button cancels the dialog, which fires the cancel listener below and stops
        // the render task.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        // Outside touches do not close the dialog; only the cancel button or back ends it early.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelRender();
            }
        });
        progressDialog.show();
    }

    /**
     * Stops a {@link RenderTask} from continuing
     */
    private void cancelRender() {
        if (renderTask != null) {
            // Interrupts the background work; AsyncTask then calls onCancelled instead of
            // onPostExecute.
            renderTask.cancel(true);
        }
    }

    /**
     * Hides a progress dialog from {@link #showRenderDialog()}
     */
    private void dismissRenderDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Starts a {@link RenderTask} to export a saved movie
     */
    private void startRender() {
        // A new task is made on every press, since an AsyncTask can run only once; the thread pool
        // lets it run beside other tasks.
        renderTask = new RenderTask();
        renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a custom view for adjusting a {@link DPMusicClip} from a single {@link DPMusicCellInfo}
     *
     * @param position
     * @param offset
     */
    private void showMusicCueFor(final int position, float offset) {
        // The scene at this position is read without a null check, so the position must name an
        // existing scene.
        final DPMovieScene scene = project.getScene(position);
        DPMusicClip musicClip = scene.getMusic();

        musicCueGroupBg.setVisibility(View.VISIBLE);
        musicCueView.bind(musicClip, offset);
    }

    private void showMusicSourceDialog(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.music_source);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setItems(R.array.audio_sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the first source entry is handled: it opens the scene selector for this
                // position, and other entries just close the dialog.
                switch (i) {
                    case 0:
                        if (getActivity() instanceof EditorActivity) {
                            ((EditorActivity) getActivity()).showSceneSelector(position);
                        }
                        break;
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Highlights the {@link ClipCellView} at the given index and clears the highlight of all other cells
     *
     * @param index
     */
    private void highlightClip(int index) {
        // Indexes count only attached child views, so they are positions among visible cells; with
        // 5 children, -1 becomes 4.
        int count = clipsList.getLayoutManager().getChildCount();

        if (index < 0) {
            index = count - 1;
        }

        for (int i = 0; i < count; i++) {
            ClipCellView clipCell = (ClipCellView) clipsList.getLayoutManager().getChildAt(i);
            if (clipCell != null) {
                clipCell.setHighlight(i == index);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        // The listener may fire off the UI thread, so the highlight is posted through the handler.
        renderer = new MultiSceneMovieManager(new MultiSceneMovieManager.SceneChangeListener() {
            @Override
            public void onSceneChanged(final int index) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.highlightClip(index);
                    }
                });
            }
        });
        // Created here rather than in onCreateView so the adapter and its cells outlive view
        // recreation.
        clipAdapter = new ClipsAdapter(getActivity(), this);

        ProjectManager manager = ProjectManager.getInstance();
        project = manager.getCurrentProject();

        // Fills the adapter before any view exists; onResume reloads it again.
        reloadScenes();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Music cells need musicControlView, which exists only once the view is created.
        refreshMusicControl();
    }

    /**
     * Renders the scenes of the project into a movie file
     */
    private class RenderTask extends AsyncTask<Void, Integer, String> {
        /**
         * Runs on a worker thread: playback is paused, the scenes are copied, and MovieCreator
         * writes the movie file.
         */
        @Override
        protected String doInBackground(Void... voids) {
            // Pause playback
            renderer.pause();

            String musicPath = DPProject.getExportPath();
            ArrayList<DPMovieScene> scenes = project.getScenes();
            // Each scene is copied so the export works on a snapshot of the scenes as they were
            // when it started.
            DPMovieScene scenesCopy[] = new DPMovieScene[scenes.size()];
            for (int i = 0; i < scenes.size(); i++) {
                scenesCopy[i] = scenes.get(i).copy();
            }

            DPMovieScene sceneArray[] = scenes.toArray(new DPMovieScene[scenes.size()]);
            MovieCreator movieCreator = new MovieCreator(project, scenesCopy, musicPath,
                    new MovieCreator.ProgressListener() {
                        @Override
                        public void onProgress(int percentageDone) {
                            publishProgress(percentageDone);
                        }
                    });
            movieCreator.renderScenes();
            // The same export path passed to MovieCreator is returned, so onPostExecute can hand
            // it to the share screen.
            return musicPath;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            dismissRenderDialog();

            // A non-null path means success and opens the share screen.
            self.onRenderFinished(path);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog != null) {
                // MovieCreator reports a percentage, used directly as the dialog's progress.
                progressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            dismissRenderDialog();

            // A null path tells onRenderFinished the export did not finish, so the preview is
            // reloaded instead.
            self.onRenderFinished(null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showRenderDialog();
        }
    }

    /**
     * Handles when a movie finishes rendering
     *
     * @param path
     */
    private void onRenderFinished(String path) {
        // Cleared so cancelRender no longer reaches a finished task.
        renderTask = null;
        if (path != null) {
            ((EditorActivity) getActivity()).openShare(path);
        } else {
            renderer.initScenes(project.getScenes());
        }
    }

    /**
     * Removes a {@link DPMusicClip} from the music timeline and performs the necessary
     * updates
     *
     * @param clipIndex
     */
    private void removeClip(int clipIndex) {
        // Clears the music run starting at this cell, saves, redraws the music track, then reloads
        // the paused player.
        project.clearMusicRunFrom(clipIndex);
        project.saveInBackground(null);
        refreshMusicControl();

        renderer.pause();
        if (hasProject()) {
            renderer.initScenes(project.getScenes());
        }
    }
}
