/*
 * Hosts the movie editor screen and feeds new clips and songs into the EditorFragment that
 * onCreate places in R.id.container. openCamera, pickVideoFromGallery and openYoutubeImporter
 * check runtime permissions on Android M and later, then either start an activity for a result or
 * ask for the permissions, with onRequestPermissionsResult resuming the flow under the same
 * request code. onActivityResult and onSongInfoSelected hand the chosen media to one of the
 * AsyncTask subclasses. Each shows a progress dialog, copies, downloads or rescales the media into
 * the current project off the main thread, then reports back through editorFragment.onClipAdded or
 * onMusicSelected. Scene and music screens replace the editor in the same container on the back
 * stack, and sceneFragment and pendingSceneIndex carry the state that routes back presses, button
 * clicks and song results.
 */
package com.quavovik.pocketvideo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPSongInfo;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.movie.EglContextManager;
import com.quavovik.pocketvideo.movie_editor.EditorFragment;
import com.quavovik.pocketvideo.movie_editor.MusicLibraryFragment;
import com.quavovik.pocketvideo.movie_editor.OnSongInfoSelectedListener;
import com.quavovik.pocketvideo.movie_editor.SceneFragment;
import com.quavovik.pocketvideo.movie_editor.YoutubeImporterActivity;
import com.quavovik.pocketvideo.share.ShareActivity;
import com.quavovik.pocketvideo.share.VideoExporter;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.FileNameUtils;
import com.quavovik.pocketvideo.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditorActivity extends AppCompatActivity
    implements OnSongInfoSelectedListener {

  /**
   * Created in onCreate and kept for the activity's life; the task callbacks and result handlers
   * report to it, so it must be set before any of them run.
   */
  private EditorFragment editorFragment;
  /**
   * Non-null only between showScene and closeSceneFragment; onBackPressed and the onClick
   * forwarders use it to tell whether a scene screen is open.
   */
  private SceneFragment sceneFragment;

  // download music
  private DownloadSongTask musicDownloadTask;

  /**
   * Scene chosen in showSceneSelector; the song tasks pass it to onMusicSelected when they finish.
   * Stays -1 until a selector has been opened.
   */
  private int pendingSceneIndex = -1;

  /**
   * Bound to the looper of the thread that constructs the activity, the main thread, so
   * addTimedClip can move its fragment update there.
   */
  private final Handler handler = new Handler();

  /**
   * On M and later a missing storage permission triggers a request with code 3 and leaves intent
   * null, so nothing starts here; onRequestPermissionsResult case 3 then launches the importer.
   * The importer's result arrives in onActivityResult under code 4.
   */
  public void openYoutubeImporter() {
    Intent intent = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Check to see if we have permission to write and read
      // from the user's External Storage
      int status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (status != PackageManager.PERMISSION_GRANTED) {
        // If we don't then we need to request for the permission
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);

      } else {
        // User has permission to access the files
        intent = new Intent(this, YoutubeImporterActivity.class);
      }
    } else {
      intent = new Intent(this, YoutubeImporterActivity.class);
    }
    if (intent != null) {
      startActivityForResult(intent, 4);
    }
  }


  /**
   * Copies a local song file into the current project's music directory under a new name, then
   * hands the copy to the editor for pendingSceneIndex.
   */
  private class ImportSongTask extends AsyncTask<String, Void, String> {

    private DPSongInfo songInfo;
    private ProgressDialog progressDialog;

    ImportSongTask(DPSongInfo songInfo) {
      this.songInfo = songInfo;
    }


    @Override
    protected String doInBackground(String... params) {
      return importFile(params);
    }

    protected String importFile(String... params) {
      String source = params[0];
      try {
        File in = new File(source);
        String extension = FileNameUtils.getExtension(source);
        // Create output file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name keeps the source extension and adds a timestamp to the second, e.g. a source
        // ending in .mp3 becomes song_<yyyyMMdd_HHmmss>.mp3.
        String outputName = String.format("song_%s.%s", timeStamp, extension);
        // Destination file
        File musicDir = ProjectManager.getInstance().getCurrentProject().getMusicDir();
        File output = new File(musicDir, outputName);
        // Copy content
        DensityUtils.copy(in, output);
        return output.getAbsolutePath();
      } catch (FileNotFoundException fnfe1) {
        Log.e("PathUtil", "File not found", fnfe1);
      } catch (IOException e) {
        Log.e("PathUtil", "IOException", e);
      }
      // Reached only after a logged copy failure; null tells onImportFinished to report no song.
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Indeterminate and not cancelable, so the user waits until onImportFinished dismisses it on
      // the main thread.
      progressDialog = ProgressDialog.show(EditorActivity.this, "", "Importing file", true, false);
    }

    @Override
    protected void onPostExecute(String output) {
      super.onPostExecute(output);
      onImportFinished(output);
    }

    protected void onImportFinished(String output) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      // The editor hears back for the pending scene in both cases, with null when the copy failed.
      if (output == null) {
        // Import failed
        editorFragment.onMusicSelected(pendingSceneIndex, null);
      } else {
        // The song info is updated in place so it points at the project copy instead of the source
        // file.
        songInfo.localFilePath = output;
        editorFragment.onMusicSelected(pendingSceneIndex, songInfo);
      }
    }
  }

  /**
   * Wraps a camera recording's path as a clip as it is, without the rescaling that the gallery
   * imports apply.
   */
  private class LoadClipTask extends AsyncTask<String, Void, DPVideoClip> {
    private ProgressDialog progressDialog;

    @Override
    protected DPVideoClip doInBackground(String... params) {
      return loadClip(params);
    }

    protected DPVideoClip loadClip(String... params) {
      String videoPath = params[0];
      File videoFile = new File(videoPath);
      // Clip creation runs here on the background thread; every DPVideoClip.create call in this
      // class passes a null second argument.
      return DPVideoClip.create(videoFile.getPath(), null);
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(EditorActivity.this, "", "Importing file", true, false);
    }

    @Override
    protected void onPostExecute(DPVideoClip videoClip) {
      super.onPostExecute(videoClip);
      onClipLoaded(videoClip);
    }

    protected void onClipLoaded(DPVideoClip videoClip) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      editorFragment.onClipAdded(videoClip);
    }
  }

  /**
   * Downloads a remote song into the project's music directory, keeping the file name from the URL
   * path, then passes it to the editor the same way ImportSongTask does.
   */
  private class DownloadSongTask extends AsyncTask<String, Void, String> {

    private DPSongInfo songInfo;
    private ProgressDialog progressDialog;

    DownloadSongTask(DPSongInfo songInfo) {
      this.songInfo = songInfo;
    }

    @Override
    protected String doInBackground(String... params) {
      return downloadMusic(params);
    }

    protected String downloadMusic(String... params) {
      String musicUrl = params[0];
      try {
        URL url = new URL(musicUrl);
        String path = url.getFile();
        // Keeps the text after the last slash, e.g. a URL path /music/track.mp3 gives the file
        // name track.mp3.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        // Get destin file
        File musicDir = ProjectManager.getInstance().getCurrentProject().getMusicDir();
        File output = new File(musicDir, fileName);
        // Open and read content
        URLConnection conn = url.openConnection();
        conn.connect();
        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        DensityUtils.copy(input, output);
        return output.getAbsolutePath();
      } catch (FileNotFoundException e) {
        Logger.errorWithThrowable(this, "File Not Found", e);
      } catch (IOException e) {
        Logger.errorWithThrowable(this, "music file download failed", e);
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(EditorActivity.this, "", "Downloading music", true, false);
    }

    /**
     * AsyncTask calls this instead of onPostExecute when the task was cancelled; only the dialog
     * is dismissed, and the editor is not told about the song.
     */
    @Override
    protected void onCancelled(String result) {
      super.onCancelled(result);
      onDownloadCancelled(result);

    }

    @Override
    protected void onPostExecute(String output) {
      super.onPostExecute(output);
      onDownloadFinished(output);
    }

    protected void onDownloadCancelled(String output) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }

    /**
     * Mirrors ImportSongTask.onImportFinished: null reports a failed download for
     * pendingSceneIndex, otherwise the song points at the downloaded file.
     */
    protected void onDownloadFinished(String output) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      if (output == null) {
        // Download failed
        editorFragment.onMusicSelected(pendingSceneIndex, null);
      } else {
        songInfo.localFilePath = output;
        editorFragment.onMusicSelected(pendingSceneIndex, songInfo);
      }
    }
  }

  /**
   * Imports a gallery video that has a local file path. It re-encodes the video at a height of 720
   * into a new project file via scaleVideo, and falls back to the original file when scaling
   * fails.
   */
  private class ImportVideoTask extends AsyncTask<String, Void, DPVideoClip> {

    private ProgressDialog progressDialog;

    @Override
    protected DPVideoClip doInBackground(String... params) {
      return loadScaledClip(params);
    }

    protected DPVideoClip loadScaledClip(String... params) {
      String videoPath = params[0];
      File inputFile = new File(videoPath);

      File output = ProjectManager.getInstance()
                                  .getCurrentProject()
                                  .createVideoFile();
      boolean isScaled = scaleVideo(inputFile, output);
      // On failure the clip refers to the user's original file rather than to a project copy.
      if (!isScaled) {
        output = inputFile;
      }
      return DPVideoClip.create(output.getPath(), null);
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(EditorActivity.this, "", "Importing file", true, false);
    }

    @Override
    protected void onPostExecute(DPVideoClip videoClip) {
      super.onPostExecute(videoClip);
      onClipLoaded(videoClip);
    }

    protected void onClipLoaded(DPVideoClip videoClip) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      editorFragment.onClipAdded(videoClip);
    }
  }

  /**
   * Imports a video available only as a content URI. The stream is first copied into a project
   * file, because scaleVideo reads metadata from a file path, and the copy is then rescaled into a
   * second project file.
   */
  private class ImportUriTask extends AsyncTask<Uri, Void, DPVideoClip> {

    private ProgressDialog progressDialog;

    @Override
    protected DPVideoClip doInBackground(Uri... params) {
      return copyUriClip(params);
    }

    protected DPVideoClip copyUriClip(Uri... params) {
      Uri uri = params[0];
      try {
        InputStream input = getContentResolver().openInputStream(uri);
        // openInputStream may return null; the task then yields a null clip, which onClipLoaded
        // still hands to onClipAdded.
        if (input == null) {
          return null;
        }
        DPProject project = ProjectManager.getInstance().getCurrentProject();
        // create output file
        File inputFile = project.createVideoFile();
        // Copy the stream to the output file
        DensityUtils.copy(input, inputFile);
        // Scale video
        File output = project.createVideoFile();
        boolean isScaled = scaleVideo(inputFile, output);
        // If scaling fails the unscaled copy is used, so the clip still lives inside the project.
        if (!isScaled) {
          output = inputFile;
        }
        return DPVideoClip.create(output.getPath(), null);
      } catch (FileNotFoundException e) {
        Log.e("PathUtil", "File not found", e);
      } catch (IOException e) {
        Log.e("PathUtil", "IOException", e);
      }
      return null;
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(EditorActivity.this, "", "Importing file", true, false);
    }

    @Override
    protected void onPostExecute(DPVideoClip videoClip) {
      super.onPostExecute(videoClip);
      onClipLoaded(videoClip);
    }

    protected void onClipLoaded(DPVideoClip videoClip) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      editorFragment.onClipAdded(videoClip);
    }
  }



  /**
   * Returns true only when the width, height and rotation metadata all parse and VideoExporter
   * reports success; on false, callers use the unscaled file.
   */
  private boolean scaleVideo(File source, final File destination) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Both an IllegalArgumentException and any other RuntimeException from setDataSource end
    // scaling with false; only the first is logged.
    try {
      retriever.setDataSource(source.getAbsolutePath());
    } catch (IllegalArgumentException e) {
      Logger.errorWithThrowable(this, "video meta data retrieve failed", e);
      return false;
    } catch (RuntimeException e) {
      // Note: Sometime it throws exception too
      return false;
    }

    String widthMeta = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    String heightMeta = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    String rotationMeta = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    // The retriever is released as soon as the three strings are read, before parsing can return
    // early.
    try { retriever.release(); } catch (IOException ignored) { }

    int width = 0;
    int height = 0;
    int rotation = 0;
    // Integer.parseInt also throws NumberFormatException for a null string, so a file missing any
    // of the three keys stays unscaled.
    try {
      width = Integer.parseInt(widthMeta);
      height = Integer.parseInt(heightMeta);
      rotation = Integer.parseInt(rotationMeta);
    } catch (NumberFormatException e) {
      Logger.errorWithThrowable(this, "video meta data retrieve failed", e);
      return false;
    }

    // Height is fixed at 720 and width keeps the long-to-short side ratio, whichever side is
    // longer: 1920x1080 and 1080x1920 both give 720*1920/1080 = 1280, and a square source gives
    // 720. The source rotation is passed to the exporter unchanged.
    int destHeight = 720;
    int destWidth;
    if (width > height) {
      destWidth = (int) (destHeight * width / (float) height);
    } else {
      destWidth = (int) (destHeight * height / (float) width);
    }

    // The progress callback is empty; export() returns the outcome directly, and it becomes
    // scaleVideo's result.
    VideoExporter videoExporter = new VideoExporter(source.getAbsolutePath(), destination.getAbsolutePath(), destWidth, destHeight, rotation, new VideoExporter.ProgressListener() {
      @Override
      public void onProgress(int progress) {
      }
    });

    return videoExporter.export();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fullscreen and keep-screen-on apply to the whole window, including the scene and music
    // screens later swapped into the same container.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_editor);

    // Added without a back stack entry, so the fragments later pushed with addToBackStack pop back
    // to it.
    editorFragment = new EditorFragment();

    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.container, editorFragment);
    fragmentTransaction.commit();
  }

  /**
   * Recording needs camera, microphone and storage; if any one is missing, all three are requested
   * together with code 1, and onRequestPermissionsResult relies on that array order.
   */
  public void openCamera() {
    Intent intent = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Check camera, microphone and External Storage permissions
      int status;
      status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
      int status1 = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
      int status2 = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (status != PackageManager.PERMISSION_GRANTED || status1 != PackageManager.PERMISSION_GRANTED || status2 != PackageManager.PERMISSION_GRANTED) {
        // If we don't then we need to request for the permission
        ActivityCompat.requestPermissions(this, new String[] {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            1);
      } else {
        // User has the permissions
        intent = new Intent(this, CameraActivity.class);
      }
    } else {
      intent = new Intent(this, CameraActivity.class);
    }
    if (intent != null) {
      startActivityForResult(intent, 1);
    }
  }

  /**
   * Requests storage with code 2 when it is missing; otherwise it opens a chooser limited to
   * openable video/mp4 content, whose result returns to onActivityResult under code 2.
   */
  public void pickVideoFromGallery() {
    Intent intent = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Check to see if we have permission to write and read
      // from the user's External Storage
      int status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (status != PackageManager.PERMISSION_GRANTED) {
        // If we don't then we need to request for the permission
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

      } else {
        // User has permission to access the files
        intent = new Intent();
      }
    } else {
      intent = new Intent();
    }
    if (intent != null) {
      intent.setType("video/mp4");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      startActivityForResult(Intent.createChooser(intent, "Select a video"), 2);
    }
  }

  /**
   * Each request code resumes the action that asked for it: 1 the camera, 2 the gallery picker, 3
   * the YouTube importer. A denial shows an explanatory dialog instead of starting anything.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // The camera opens only when all three grants are present.
      case 1:
        // Index 1 is the microphone and index 2 storage access, matching the order of the
        // permission array in openCamera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            grantResults[1] == PackageManager.PERMISSION_GRANTED &&
            grantResults[2] == PackageManager.PERMISSION_GRANTED) {
          Intent intent = new Intent(this, CameraActivity.class);
          startActivityForResult(intent, 1);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          new AlertDialog.Builder(this).setTitle("Alert")
                                       .setMessage(
                                           "Without the permission to access the camera you cannot record video inside the application. You only can import videos from your library")
                                       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          }).show();
        }
        // Checked apart from the branch above, so a storage denial adds its own dialog whether the
        // camera was granted or denied.
        if (grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_DENIED) {
          new AlertDialog.Builder(this).setTitle("Alert")
                                       .setMessage("Without the permission to access your files you cannot import videos from your camera roll. You only can record videos with the camera")
                                       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          }).show();
        }
        return;
      case 2:
        // The retry builds the same video/mp4 chooser as pickVideoFromGallery, but without
        // CATEGORY_OPENABLE.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Intent intent = new Intent();
          intent.setType("video/mp4");
          intent.setAction(Intent.ACTION_GET_CONTENT);
          startActivityForResult(Intent.createChooser(intent, "Select a video"), 2);
        } else {
          new AlertDialog.Builder(this).setTitle("Alert")
                                       .setMessage("Without the permission to access your files you cannot import videos from your camera roll. You only can record videos with the camera")
                                       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          }).show();
        }
        return;

      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          EglContextManager.getInstance().markReleased();
          // permission was granted
          Intent intent = new Intent(this, YoutubeImporterActivity.class);
          startActivityForResult(intent, 4);
        } else {
          new AlertDialog.Builder(this).setTitle("Alert")
                                       .setMessage("Without the permission to access your files you cannot import videos from Youtube. You only can record videos with the camera")
                                       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          }).show();
        }
      }
      return;
    }
  }

  /**
   * Opens a scene with command 0.
   */
  public void openScene(int index) {
    showScene(index, 0);
  }

  /**
   * Replaces the editor with a SceneFragment and pushes the change on the back stack, so
   * popBackStack in closeSceneFragment brings the editor back. setArguments installs this bundle
   * as the fragment's arguments, which is why the scene index is written again next to the
   * command.
   */
  public void showScene(int index, int command) {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

    sceneFragment = SceneFragment.newInstance(index);

    Bundle args = new Bundle();
    args.putInt("command", command);
    args.putInt("scene", index);
    sceneFragment.setArguments(args);

    fragmentTransaction.replace(R.id.container, sceneFragment);
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  /**
   * sceneFragment is cleared before the pop so later back presses and click forwards reach the
   * editor again; the editor is then told the scene closed.
   */
  public void closeSceneFragment() {
    sceneFragment = null;
    getSupportFragmentManager().popBackStack();

    if (editorFragment != null) {
      editorFragment.onSceneClosed();
    }
  }

  /**
   * Opens the music library on the back stack and remembers the scene index, so the song picked
   * there is attached to that scene when its import task finishes.
   */
  public void showSceneSelector(int index) {

    EglContextManager.getInstance().markReleased();

    pendingSceneIndex = index;

    MusicLibraryFragment fragment = new MusicLibraryFragment();
    // The activity itself receives the picked song through onSongInfoSelected.
    fragment.setSongInfoListener((OnSongInfoSelectedListener) this);

    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

    fragmentTransaction.replace(R.id.container, fragment);
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  public void openShare(String videoPath) {
    Intent intent = new Intent(this, ShareActivity.class);
    intent.putExtra("exported_video_path", videoPath);
    startActivity(intent);
  }

  @Override
  public void onSongInfoSelected(DPSongInfo songInfo) {
    importSong(songInfo);
  }

  /**
   * Rendering is suppressed before either task starts. Remote songs are downloaded from url;
   * otherwise url is taken as the local file path to copy. THREAD_POOL_EXECUTOR runs these
   * alongside other AsyncTasks instead of queuing them on the default serial executor.
   */
  private void importSong(DPSongInfo songInfo) {
    if (songInfo.isRemote()) {
      // Download the song from its url
      editorFragment.suppressRender();
      musicDownloadTask = new DownloadSongTask(songInfo);
      musicDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, songInfo.url);
    } else {
      // Copy the local song into the project
      editorFragment.suppressRender();
      new ImportSongTask(songInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, songInfo.url);
    }
  }


  /**
   * Cancelled results, and results arriving without an editor, are ignored. Code 4 carries a
   * YouTube clip already prepared by the importer, code 1 a camera recording, and code 2 a gallery
   * pick that is imported in the background.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != RESULT_OK) {
      return;
    }

    if (editorFragment == null) {
      return;
    }

    String path;
    int duration;
    float startPercent, endPercent = 1;
    DPVideoClip videoClip;
    float audioVolume;

    if (requestCode == 4) {

      if (data.hasExtra("video_path")) {

        Analytics.getInstance().logSceneAdded("Youtube");

        path = data.getStringExtra("video_path");
        duration = data.getIntExtra("duration", 0);
        startPercent = data.getFloatExtra("start", 0);
        endPercent = data.getFloatExtra("end", 1);
        audioVolume = data.getFloatExtra("volume", 1);

        videoClip = DPVideoClip.create(path, null);
        videoClip.mDuration = duration;
        // Start and end arrive as fractions of the duration, e.g. duration 10000 with start 0.25
        // and end 0.75 gives mStartTime 2500 and mEndTime 7500.
        videoClip.mStartTime = (int) (duration * startPercent);
        videoClip.mEndTime = (int) (duration * endPercent);
        videoClip.mAudioVolume = audioVolume;
        videoClip.mIsYouTube = true;

        editorFragment.onClipAdded(videoClip);
      }
    } else if (requestCode == 1) {

      Analytics.getInstance().logSceneAdded("Camera");

      // Camera results are expected to carry the recorded file path in the video extra.
      Bundle extras = data.getExtras();
      String vdPath = extras.getString("video");

      editorFragment.suppressRender();

      new LoadClipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vdPath);
    } else if (requestCode == 2 && data != null) {
      Uri uri = data.getData();
      String authority = uri.getAuthority();

      // These two provider authorities are treated as cloud sources, whose URIs are not resolved
      // to a path; ImportUriTask streams their content into the project. Any other URI is resolved
      // to a file path and rescaled by ImportVideoTask.
      if (authority.equals("com.google.android.apps.photos.contentprovider")
          || authority.equals("com.google.android.apps.docs.storage")) {

        Analytics.getInstance().logSceneAdded("Cloud");

        // Copy file
        editorFragment.suppressRender();
        new ImportUriTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
      } else {

        Analytics.getInstance().logSceneAdded("CameraRoll");

        // Now we need to get actual files
        path = FileNameUtils.getPath(this, uri);

        // Import video
        editorFragment.suppressRender();
        new ImportVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
      }

    }
  }

  /**
   * An open scene gets the back press first; otherwise the editor may consume it, and the default
   * back handling runs only when it does not.
   */
  @Override
  public void onBackPressed() {
    if (sceneFragment != null) {
      sceneFragment.handleBackPress();
    } else if (editorFragment == null || !editorFragment.handleBack()) {
      super.onBackPressed();
    }
  }

  /**
   * These view click handlers act only while a scene is open and are ignored otherwise.
   */
  public void onClickFontColor(View view) {
    if (sceneFragment != null) {
      sceneFragment.onClickFontColor(view);
    }
  }

  public void onClickBackColor(View view) {
    if (sceneFragment != null) {
      sceneFragment.onClickBackColor(view);
    }
  }

  public void onClickAnimation(View view) {
    if (sceneFragment != null) {
      sceneFragment.onClickAnimation(view);
    }
  }

  /**
   * Builds a blank clip of the given length and puts it in place of the current clip through
   * onClipReplaced; a null path leaves the editor unchanged. For 5 seconds the clip gets
   * mStartTime 0 and mEndTime 5000.
   */
  private void addTimedClip(final int seconds) {
    DPVideoClip.createBlankClip(seconds, new DPVideoClip.OnFileReadyListener() {
      @Override
      public void onFileReady(String videoPath) {
        if (videoPath != null) {

          final DPVideoClip clip = DPVideoClip.create(videoPath, null);
          clip.mStartTime = 0;
          clip.mEndTime = seconds * 1000; // End value is in millis, duration is in seconds.
          // Analytics and the fragment update are posted through handler so they run on the main
          // thread, whatever thread calls onFileReady.
          handler.post(new Runnable() {
            @Override
            public void run() {
              Analytics.getInstance().logSceneAdded("Title");
              editorFragment.onClipReplaced(clip);
            }
          });
        }
      }
    });
  }

  /**
   * Rows map by position: 0, 1 and 2 add 3, 5 and 10 second clips, and 3, the cancel row, does
   * nothing; tapping any row closes the dialog.
   */
  public void showDurationDialog() {
    Resources resources = getResources();
    final CharSequence[] items = new CharSequence[] {resources.getString(R.string.seconds_3), resources.getString(R.string.seconds_5), resources.getString(R.string.seconds_10), resources.getString(R.string.cancel)};

    AlertDialog.Builder b = new AlertDialog.Builder(this);

    b.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        switch (id) {
          case 0:
            addTimedClip(3);
            break;
          case 1:
            addTimedClip(5);
            break;
          case 2:
            addTimedClip(10);
            break;
          case 3:
            break;
        }
      }
    });

    AlertDialog alertDialog = b.create();
    alertDialog.show();
  }

}
