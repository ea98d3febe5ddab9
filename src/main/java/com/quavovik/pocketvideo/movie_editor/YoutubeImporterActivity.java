/*
 * Hosts the YouTube import flow. onCreate shows the URL entry fragment, and startDownload starts a
 * medium-quality download behind a blocking progress dialog. The downloader's callbacks either
 * replace the screen with an adjustment fragment for the result or show the error message.
 * finishWithClip returns the chosen path, duration, trim points and volume as the activity result
 * and closes the screen. The videoUrl stored by startDownload is reused by onComplete and by the
 * failure log in onError.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.util.YoutubeDownloader;

public class YoutubeImporterActivity extends AppCompatActivity implements YoutubeDownloader.DownloadListener {

    private ProgressDialog progressDialog;
    private String videoUrl;
    /** The downloader instance */
    private YoutubeDownloader downloader;

    /**
     * Hides the keyboard and starts downloading the given video, showing the progress.
     */
    public void startDownload(String videoUrl) {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        this.videoUrl = videoUrl;

        // A new downloader is made for each call and reports back to this activity through
        // DownloadListener.
        downloader = new YoutubeDownloader(this);
		downloader.downloadMediumQuality(videoUrl);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Downloading");
        progressDialog.setIndeterminate(false);
        // The dialog cannot be cancelled, so it stays up until onComplete or onError dismisses it.
        progressDialog.setCancelable(false);
        // With a maximum of 100, values passed to onProgress are shown as percentages.
        progressDialog.setMax( 100 );
        progressDialog.show();
    }

    /**
     * Pops the fragment back stack and returns the chosen clip as the result.
     *
     * @param outputPath path of the video file
     */
    public void finishWithClip(String outputPath, int movieDurationMillis,float startTrim, float endTrim, float volume) {
        // Pops the adjustment fragment before setting the result and finishing.
        getSupportFragmentManager().popBackStack();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("video_path", outputPath);
        returnIntent.putExtra("duration",movieDurationMillis);
        returnIntent.putExtra("start",startTrim);
        returnIntent.putExtra("end",endTrim);
        returnIntent.putExtra("volume",volume);
        // The caller reads the clip back under these extra keys.
        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public void onComplete(String result) {
        // A download that ends after this screen was destroyed has no screen to show it on.
        if (isDestroyed()) {
            return;
        }
        if (progressDialog != null)
            progressDialog.dismiss();
        // Clearing the field makes later onProgress calls do nothing.
        progressDialog = null;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The adjustment fragment gets the original URL and the downloader's result string.
        ft.replace(R.id.container, MovieAdjustmentFragment.newInstance(videoUrl, result));
        // Added to the back stack, so Back returns to the URL entry fragment.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onError(String errorMessage) {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;

        // Display some sort of error message here.
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        Analytics.getInstance().logDownloadFailure(videoUrl, "AssetCannotBeRetrieved");
    }

    @Override
    public void onProgress(int downloadProgress) {
        if (progressDialog != null)
            progressDialog.setProgress(downloadProgress);
    }

    public void hideKeyboardAndFinish() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        setContentView(R.layout.activity_youtube_importer);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The URL entry fragment is the first screen shown in the container.
        ft.replace(R.id.container, new YoutubeUrlFragment());
        ft.addToBackStack(null);
        ft.commit();
    }
}
