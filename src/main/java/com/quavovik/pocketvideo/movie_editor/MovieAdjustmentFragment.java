/*
 * Previews a video in a GL surface, lets the user pick a cue range on a CueAdjustmentView and a
 * volume on a SeekBar, and on Done downloads a high-quality copy through YoutubeDownloader before
 * handing path, duration, range and volume to YoutubeImporterActivity.finishWithClip. onCreate
 * reads the clip id and path from the arguments and probes size, duration and rotation with
 * MediaMetadataRetriever. onCreateView then builds a one-clip DPMovieScene from those values and
 * wires the preview and cue bar to a shared MovieManager. Play positions arrive from the cue bar
 * callback and from EventBus events, which are delivered only between onResume and onPause, and
 * are posted to the handler before the cue bar is touched.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Toast;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.events.MoviePlayPositionChangedEvent;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.movie.EglContextManager;
import com.quavovik.pocketvideo.movie.MovieManager;
import com.quavovik.pocketvideo.sticker.DPPostedSticker;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.util.Logger;
import com.quavovik.pocketvideo.util.YoutubeDownloader;
import com.quavovik.pocketvideo.view.CueAdjustmentView;
import com.quavovik.pocketvideo.view.FixedAspectGLSurfaceView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MovieAdjustmentFragment extends Fragment implements android.view.SurfaceHolder.Callback, YoutubeDownloader.DownloadListener, CueAdjustmentView.CueChangeListener {
    /**
     * Filled in onCreate from the file's metadata; width and height are swapped there for 90 or
     * 270 degree rotation, so they describe the frame as displayed.
     */
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private String videoPath;
    /**
     * Length in milliseconds as reported by METADATA_KEY_DURATION; it stays 0 when the metadata
     * read returns early.
     */
    public long duration;
    private String clipId;

    /**
     * Shared by the preview renderer, the cue bar and the Done and volume handlers; it is created
     * with the fragment so onCreateView can take its renderer.
     */
    private MovieManager movieManager = new MovieManager();
    private FixedAspectGLSurfaceView previewView;
    private CueAdjustmentView cueBar;
    private SeekBar volumeBar;
    private YoutubeDownloader downloadManager;
    private ProgressDialog progressDialog;

    private DPMovieScene movieScene;

    /**
     * Cue range as fractions of the clip, 0 for the start and 1 for the end, and volume from 0 to
     * 1; these are the values handed to finishWithClip when the download completes.
     */
    private float cueStart = 0;
    private float cueEnd = 1;
    private float volume = 1.0f;
    /**
     * Created on the thread that constructs the fragment, so its posts run on that thread's
     * looper; cue bar updates go through it.
     */
    private Handler handler = new Handler();

    /**
     * The keys written here are the ones onCreate reads; url is passed to
     * MediaMetadataRetriever.setDataSource and also becomes the clip path.
     */
    public static MovieAdjustmentFragment newInstance(String clipId, String url) {
        MovieAdjustmentFragment fragment = new MovieAdjustmentFragment();
        Bundle args = new Bundle();
        args.putString("clip_id", clipId);
        args.putString("video_path", url);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateAspectRatio() {
        // Height over width, e.g. a 1920x1080 frame gives 1080/1920 = 0.5625; for a rotated
        // portrait clip the swapped sizes give 1920/1080.
        float ratio = (float) videoHeight / videoWidth;
        previewView.setAspectRatio(ratio);
    }

    private void refreshMovie() {
        // Called from onCreateView after the cue bar exists and from onResume when the manager
        // reports it needs a refresh.
        movieManager.setScene(movieScene);
        if (cueBar != null) {
            cueBar.showPauseButton();
        }
    }

    private void showPlayPosition(final float position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Negative positions are skipped and leave the bar where it was.
                if (position >= 0) {
                    cueBar.setPlayingPosition(position);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_adjustment, container, false);
        previewView = (FixedAspectGLSurfaceView) view.findViewById(R.id.preview);
        // A GLES 2 context built by the shared EglContextManager factory; the renderer must be set
        // after these two calls.
        previewView.setEGLContextClientVersion(2);
        previewView.setEGLContextFactory(EglContextManager.getInstance());
        previewView.getHolder().addCallback(this);
        GLSurfaceView.Renderer renderer = movieManager.getRenderer();
        previewView.setRenderer(renderer);
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the aspect ratio is applied
                // once, after the first layout has sized the view.
                previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateAspectRatio();
            }
        });

        // The clip spans the whole file, 0 to duration; the cue range chosen later is kept as
        // fractions of that span.
        DPVideoClip clip = DPVideoClip.create(videoPath, null);
        clip.mDuration = duration;
        clip.mStartTime = 0L;
        clip.mEndTime = duration;
        clip.mIsYouTube = true;
        movieScene = new DPMovieScene(clip);

        DPProject project = ProjectManager.getInstance().getCurrentProject();
        // The output size is set only for a project with no scenes yet: 1280x720 for landscape,
        // 720x1280 when the displayed width is smaller, e.g. a rotated 1080x1920 clip; a square
        // clip counts as landscape.
        if (project.getSceneCount() == 0) {
            int width = 1280;
            int height = 720;
            if (videoWidth < videoHeight) {
                width = 720;
                height = 1280;
            }
            movieManager.setOutputSize(width, height);
        }

        cueBar = (CueAdjustmentView) view.findViewById(R.id.bar);
        cueBar.setCueChangeListener(this);
        cueBar.loadProject(project, movieScene);
        cueBar.setMovieManager(movieManager);

        // volumeBar is assigned in onViewCreated, which runs after onCreateView returns, so on a
        // first creation this branch is skipped.
        if (volumeBar != null) {
            volumeBar.setEnabled(true);
        }
        refreshMovie();

        return view;
    }

    @Override
    public void onPlaybackPosition(float pos) {
        showPlayPosition(pos);
    }

    @Override
    public void onStickerMoved(DPPostedSticker sticker, float tx, float ty) {
    }

    @Override
    public void onCueSeek(float seekTime) {
    }

    @Override
    public void onRangeChanged(float start, float end) {
        // Only stored; the values are read when the download completes and passed to
        // finishWithClip.
        cueStart = start;
        cueEnd = end;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            downloadManager = new YoutubeDownloader(this);

            Bundle args = getArguments();
            // A missing key leaves clipId null, and it is still passed to downloadHighQuality and
            // analytics.
            if (args.containsKey("clip_id")) {
                clipId = args.getString("clip_id");
            }

            if (args.containsKey("video_path")) {
                videoPath = args.getString("video_path");

                // Any failure below returns early and leaves size, duration and rotation at their
                // defaults of 0.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(videoPath);
                } catch (IllegalArgumentException e) {
                    Logger.errorWithThrowable(this, "video meta data retrieve failed", e);
                    return;
                } catch (RuntimeException e) {
                    // ignore
                    return;
                }

                String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                // Released before parsing, so the retriever is freed on both the success and the
                // number-format path.
                try { mmr.release(); } catch (java.io.IOException ignored) { }

                try {
                    videoWidth = Integer.parseInt(width);
                    videoHeight = Integer.parseInt(height);
                    this.duration = Long.parseLong(duration);
                    this.rotation = Integer.parseInt(rotation);
                } catch (NumberFormatException e) {
                    Logger.errorWithThrowable(this, "video meta data retrieve failed", e);
                    return;
                }

                // Negative rotations are brought into 0..359, e.g. -90 becomes 270, so the single
                // check below covers both directions.
                this.rotation = this.rotation < 0 ? this.rotation + 360 : this.rotation;
                // A quarter turn means the stored frame is sideways: 1920x1080 with rotation 90
                // becomes 1080x1920.
                if (this.rotation == 90 || this.rotation == 270) {
                    int w = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = w;
                }
            }
        } catch (Throwable $ex) {
            throw $ex;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the download starts; the dialog is then updated by
                // onProgress and closed by onComplete or onError.
                movieManager.stop();
                downloadManager.downloadHighQuality(clipId);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Downloading");
                progressDialog.setIndeterminate(false);
                // Not cancelable, so the dialog stays up until a download callback dismisses it;
                // its 0-100 range matches the values passed to onProgress.
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.show();
            }
        });

        volumeBar = (SeekBar) view.findViewById(R.id.volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is scaled by 100, e.g. 50 gives 0.5; the same value is applied to the
                // preview and later handed to finishWithClip.
                volume = progress / 100.0f;
                movieManager.setVideoVolume(volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onComplete(String path) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Cleared so later onProgress calls find no dialog and do nothing.
        progressDialog = null;

        // Duration is narrowed to int milliseconds; a host of any other type receives nothing.
        if (getActivity() instanceof YoutubeImporterActivity) {
            ((YoutubeImporterActivity) getActivity()).finishWithClip(path, (int) duration, cueStart, cueEnd, volume);
        }
    }

    @Override
    public void onError(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // The failure is logged under the clip id, then the fragment is popped off the back stack
        // at once.
        Analytics.getInstance().logDownloadFailure(clipId, "AssetCannotBeRetrieved");
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Subscribe
    public void onMoviePlayPositionChangedEvent(final MoviePlayPositionChangedEvent event) {
        // The event value over the scene duration gives a fraction of the clip, e.g. 5000 of 20000
        // is 0.25, the scale the cue bar uses.
        final float pos = (float) ((double) event.value / movieScene.getDuration());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pos >= 0) {
                    cueBar.setPlayingPosition(pos);
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The manager is told first, then the shared EGL context is prepared.
        movieManager.onSurfaceCreated();
        EglContextManager.getInstance().prepare();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        movieManager.onSurfaceDestroyed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and unregistration in onPause keep position events limited to the
        // resumed state.
        EventBus.getDefault().register(this);

        movieManager.setActive(true);
        // The scene is set again only when the manager asks for it, not on every resume.
        if (movieManager.needsRefresh()) {
            refreshMovie();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // The manager is made inactive and the bus unregistered before playback stops.
        movieManager.setActive(false);
        EventBus.getDefault().unregister(this);
        movieManager.stop();
    }


}
