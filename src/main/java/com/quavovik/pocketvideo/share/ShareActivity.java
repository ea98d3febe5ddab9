/*
 * Runs the sharing flow for an exported movie: onCreate wraps the export path in a retained video
 * file, shows a banner ad, and either uploads at once when a view intent carries an encrypted
 * token or shows the share fragment. The public load methods fetch background music, categories
 * and channels on plain threads and cache them as lists of string lists, and the select methods
 * read those lists by index. Choosing music copies the current project, downloads the track when
 * it has a URL, applies it, and renders a new movie in an AsyncTask behind a cancellable progress
 * dialog. A finished render stores its path on the video file and shows the upload form, and
 * uploadVideo hands the file to the upload queue.
 */
package com.quavovik.pocketvideo.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPVideoFile;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.movie.MovieCreator;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.cryptonode.jncryptor.CryptorException;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareActivity extends android.support.v7.app.AppCompatActivity
{
    /**
     * Back-stack name of the share fragment; popBackStack(shareExtraKey, 0) returns to that screen
     * by removing every entry added after it.
     */
    public final String shareExtraKey = "SHARE_EXTRA";
    /**
     * Back-stack names for the other screens; in the shown code only shareExtraKey is used as a
     * pop target.
     */
    public final String cchanKey = "CCHAN";
    public final String cchanCategoryKey = "CCHAN_CATEGORY";
    public final String cchanChannelKey = "CCHAN_CHANNEL";
    public final String cchanBgmKey = "CCHAN_BGM";

    /**
     * Retained in onCreate and released in onDestroy, so one retain is paired with one release
     * over the activity's life.
     */
    public DPVideoFile videoFile;
    /**
     * Copy of the current project made by selectBgm and rendered by RenderTask; releaseProject
     * deletes its directory after the render or a cancel.
     */
    private DPProject project;
    /**
     * Each entry is [name, url, id, category_id] as strings; selectBgm reads element 1 as the
     * download URL.
     */
    public ArrayList<ArrayList> bgmList;
    /**
     * Each entry is [id, label]; the label is Japanese or English depending on the default locale.
     */
    public ArrayList<ArrayList> categories;
    /**
     * -1 means nothing chosen; getCategoryLabel only looks up ids above zero and otherwise shows
     * the prompt string.
     */
    public int selectedCategoryId = -1;
    /**
     * The first entry is always ["0", no-channel label], inserted when the list is created; server
     * channels follow as [id, title].
     */
    public ArrayList<ArrayList> channels;
    /**
     * Both -1 and the id 0 of the no-channel entry make getChannelLabel show the select prompt.
     */
    public int selectedChannelId = -1;

    /**
     * Set only by showRenderDialog and cleared by dismissRenderDialog; progress updates check it
     * for null.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null only while a render runs; onVideoRendered clears it, so a later cancelRender does
     * nothing.
     */
    private RenderTask renderTask;
    private ListCallback listCallback = null;

    private AppLovinAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // keep the screen on while sharing
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The project id is the current project's name, taken before any copy is made.
        videoFile = new DPVideoFile(); videoFile.retain();
        // Path sent by the launching intent under "exported_video_path"; it stays null when that
        // extra is absent.
        videoFile.mVideoFilePath = getIntent().getStringExtra("exported_video_path");
        videoFile.mProjectId = ProjectManager.getInstance().getCurrentProject().projectName;

        // Create a View and add it to our view hierarchy
        adView = new AppLovinAdView( AppLovinAdSize.BANNER, this );

        FrameLayout adContainerLayout = (FrameLayout) findViewById( R.id.ad_container );
        adContainerLayout.addView( adView );

        // Full width, with the banner's height converted from dp to pixels for this screen.
        adView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                AppLovinSdkUtils.dpToPx( this, AppLovinAdSize.BANNER.getHeight() ) ) );

        adView.loadNextAd();

        // Handling the intent here replaces it with an empty one on success, so the
        // handleShareIntent call from the following onResume finds no view action and does not
        // enqueue the video a second time.
        if (!handleShareIntent())
        {
            showShareFragment();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Pops the platform fragment manager's back stack when it has entries; otherwise the
        // default back handling runs.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy()
    {
        // Matches the retain in onCreate.
        videoFile.release();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the launch intent and onResume would never
        // see the token in the new one.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Handles a redirect intent kept by onNewIntent; one already handled was replaced, so a
        // later resume uploads nothing again.
        handleShareIntent();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    // C Channel
    public String getChannelLabel()
    {
        // Linear search for the entry whose element 0, parsed as an int, equals selectedChannelId;
        // for example id 12 with [["0","None"],["12","Cooking"]] returns "Cooking". An id that
        // matches no entry also falls through to the prompt string.
        if (channels != null && channels.size() > 0)
        {
            if (selectedChannelId > 0)
            {
                for (int i = 0; i < channels.size(); i++) {
                    if (Integer.parseInt((String)channels.get(i).get(0)) == selectedChannelId) {
                        return (String)channels.get(i).get(1);
                    }
                }
            }
        }
        return getResources().getString(R.string.cchan_select_channel);
    }

    public String getCategoryLabel()
    {
        // Same lookup as getChannelLabel over categories: with selectedCategoryId 3 and an entry
        // ["3","Music"], the label is "Music"; ids of 0 or below give the prompt.
        if (categories != null && categories.size() > 0)
        {
            if (selectedCategoryId > 0)
            {
                for (int i = 0; i < categories.size(); i++) {
                    if (Integer.parseInt((String)categories.get(i).get(0)) == selectedCategoryId) {
                        return (String)categories.get(i).get(1);
                    }
                }
            }
        }
        return getResources().getString(R.string.cchan_select_category);
    }

    public void uploadVideo()
    {
        // Flag 0 keeps the share fragment's own entry, so the screen returns to it before the
        // upload starts.
        getSupportFragmentManager().popBackStack(shareExtraKey, 0);
        // The toast shows only when the queue accepted the file.
        boolean accepted = UploadQueue.getInstance().enqueue(videoFile);
        if (accepted)
            Toast.makeText(this, R.string.uploading_cchannel, Toast.LENGTH_LONG).show();
     }

    // for exports
    private void startRender(String musicPath)
    {
        // apply BGM
        synchronized (project)
        {
            // musicPath is the downloaded file's absolute path, or an empty string when the chosen
            // entry has no URL; startRender runs only after selectBgm has set project.
            project.applyTemplate(musicPath);
        }

        // start the render task
        renderTask = new RenderTask();
        // The empty Void array becomes the objects argument of doInBackground, which casts it back
        // to Void[].
        renderTask.execute(new Void[0]);
    }

    private void onVideoRendered(String exportPath)
    {
        // Clearing first means a later dialog cancel finds no task to cancel.
        renderTask = null;

        // A null path comes from onCancelled; in that case only the task field is cleared here.
        if (exportPath != null)
        {
            // The rendered movie is already written to exportPath, so the copied project's
            // directory is deleted.
            releaseProject();
            videoFile.mCchanVideoFilePath = exportPath;

            // pop to the screen with the Share button
            getSupportFragmentManager().popBackStack(shareExtraKey, 0);

            // The upload form goes on top of the share fragment, which the pop above made current.
            showCchanFragment();
        }
    }

    private boolean handleShareIntent()
    {
        Intent intent = getIntent();
        // Only view actions are handled; any other intent returns false.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri uri = intent.getData();
            Log.d("ShareActivity", "Scheme:" + uri);
            // The "at" parameter holds a Base64 ciphertext of the token; without it the share
            // screen shows.
            String encodedCToken = uri.getQueryParameter("at");
            if (encodedCToken == null) {
                return false;
            }

            try
            {
                byte[] base64 = Base64.decode(encodedCToken, Base64.DEFAULT);
                org.cryptonode.jncryptor.AES256JNCryptor cryptor = new org.cryptonode.jncryptor.AES256JNCryptor();
                byte[] output = cryptor.decryptData(base64, "YOUR_TOKEN_PASSWORD".toCharArray());
                String cChanToken = new String(output, "UTF-8");
                Log.d("ShareActivity", "cChanToken received");

                // An empty decrypted token falls through and returns false, so the share screen
                // shows.
                if (cChanToken != null && !cChanToken.isEmpty()) {
                    // Stored through DensityUtils before uploadVideo runs, so code reading it
                    // during the upload finds it set.
                    DensityUtils.setCchanToken(cChanToken);
                    // The intent is replaced before the upload starts, so every later
                    // handleShareIntent call returns false at once.
                    setIntent(new Intent());
                    uploadVideo();
                    return true;
                }
            }
            catch (CryptorException e)
            {
                // A failed decrypt is only logged and the method returns false.
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
            }

        }
        return false;
    }

    private void showRenderDialog() {
        // Dismisses any earlier dialog first, so at most one render dialog is tracked.
        dismissRenderDialog();

        ProgressDialog dialog;

        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.rendering_movie);
        // Horizontal style with the default maximum of 100; updateRenderProgress sets the value
        // directly.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // cancel rather than dismiss, so the cancel listener below runs cancelRender.
                dialog.cancel();
            }
        });
        // Outside touches do not close the dialog; the Cancel button and the back key still cancel
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancelRender();
            }
        });

        dialog.show();

        progressDialog = dialog;
    }

    private void cancelRender()
    {
        // cancel(true) interrupts the worker thread and makes AsyncTask call onCancelled instead
        // of onPostExecute.
        if (renderTask != null)
        {
            // cancel render task
            renderTask.cancel(true);
        }
    }

    private void dismissRenderDialog() {
        // Clearing the field keeps updateRenderProgress from touching a dismissed dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }
    }

    private void releaseProject() {
        if (project != null) {
            // Nulling after the delete makes repeated calls do nothing.
            DensityUtils.deleteDirectory(project.getDir());
            project = null;
        }
    }

    // for bgm list
    public void loadBgmList(ListCallback callback)
    {
        // A cached, non-empty list answers on the caller's thread without a request; otherwise
        // onResult runs on the new background thread, so callers must switch threads before
        // touching views.
        if (bgmList != null && bgmList.size() > 0) {
            callback.onResult(true);
            return;
        }

        new Thread(
                new Runnable()
                {
                    public void run() {
                        boolean success = false;

                        try
                        {
                            String basicAuth = DensityUtils.encodeBasicAuth("YOUR_USERNAME", "YOUR_PASSWORD");

                            URL url = new URL(DensityUtils.serverUrl("https://api.cchan.tv/v1/bgm/all"));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Authorization", "Basic " + basicAuth);
                            connection.setRequestProperty("X-CChan-Language", DensityUtils.getLanguage());
                            connection.setRequestProperty("X-CChan-Device", "android");
                            connection.setRequestMethod("GET");
                            connection.setAllowUserInteraction( false );
                            // A 10 second connect or read timeout throws, which the catch turns
                            // into onResult(false).
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(10000);
                            connection.connect();

                            // HTTP 200 or 201 leads to reading the body; any other code leaves
                            // success false.
                            if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201)
                            {
                                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                br.close();
                                String jsonResponse = sb.toString();
                                Log.d("ShareActivity", jsonResponse);

                                JSONObject jObj = new JSONObject(jsonResponse);
                                // The JSON "status" is checked separately from the HTTP code; a
                                // missing field throws and ends in onResult(false).
                                int status = jObj.getInt("status");
                                // any other status reports failure
                                if (status != 200) {
                                    callback.onResult(false);
                                    return;
                                }

                                JSONArray jCategories = jObj.getJSONArray("categories");
                                // An empty categories array leaves success false.
                                if (jCategories != null && jCategories.length() > 0)
                                {
                                    // The early return above means the list here is null or empty,
                                    // so entries are never appended twice.
                                    if (bgmList == null) bgmList = new ArrayList<ArrayList>();

                                    // Every category's tracks are flattened into one list in
                                    // response order; with three tracks in the first category and
                                    // two in the second, index 3 is the first track of the second.
                                    for (int i = 0; i < jCategories.length(); i++)
                                    {
                                        JSONObject jCategory = jCategories.getJSONObject(i);
                                        JSONArray jBgmList = jCategory.getJSONArray("bgmlist");
                                        if (jBgmList != null && jBgmList.length() > 0) {
                                            for (int j = 0; j < jBgmList.length(); j++)
                                            {
                                                JSONObject jBgm = jBgmList.getJSONObject(j);
                                                ArrayList<String> bgmItem = new ArrayList<String>();
                                                bgmItem.add(jBgm.getString("name"));
                                                bgmItem.add(jBgm.getString("url"));
                                                bgmItem.add(jBgm.getString("id"));
                                                bgmItem.add(jBgm.getString("category_id"));
                                                bgmList.add(bgmItem);
                                            }
                                        }
                                    }
                                    // Success is reported even when every bgmlist is empty;
                                    // bgmList then stays empty, and the next call fetches again.
                                    success = true;
                                }
                            }
                            callback.onResult(success);
                        }
                        catch (Exception e)
                        {
                            // Any failure, whether URL, I/O or JSON, reports false through the
                            // same callback.
                            System.out.println(e);
                            callback.onResult(false);
                        }
                    }
                }
        ).start();
    }

    // for categories
    public void loadCategories(ListCallback callback) {
        // Cached results short-circuit the same way as in loadBgmList.
        if (categories != null && categories.size() > 0) {
            callback.onResult(true);
            return;
        }

        new Thread(
                new Runnable()
                {
                    public void run() {
                        boolean success = false;

                        try
                        {
                            String basicAuth = DensityUtils.encodeBasicAuth("YOUR_USERNAME", "YOUR_PASSWORD");

                            URL url = new URL(DensityUtils.serverUrl("https://userupload.cchan.tv/recvapp/categories/"));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Authorization", "Basic " + basicAuth);
                            connection.setRequestProperty("X-CChan-Language", DensityUtils.getLanguage());
                            connection.setRequestMethod("GET");
                            connection.setAllowUserInteraction( false );
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(10000);
                            connection.connect();

                            if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201)
                            {
                                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                br.close();
                                String jsonResponse = sb.toString();

                                JSONObject jObj = new JSONObject(jsonResponse);
                                int status = jObj.getInt("status");
                                // any other status reports failure
                                if (status != 200) {
                                    callback.onResult(false);
                                    return;
                                }

                                JSONArray jCategories = jObj.getJSONArray("categories");
                                if (jCategories != null && jCategories.length() > 0)
                                {
                                    if (categories == null) categories = new ArrayList<ArrayList>();
                                    Locale current = Locale.getDefault();
                                    // Locale.toString gives names such as "ja_JP", which selects
                                    // catname; "en_US" or any other non-"ja" locale selects
                                    // catnameen.
                                    String currentLocaleName = current.toString();

                                    for (int i = 0; i < jCategories.length(); i++)
                                    {
                                        JSONObject jCategory = jCategories.getJSONObject(i);
                                        ArrayList<String> category = new ArrayList<String>();
                                        // Ids stay strings here and are parsed by selectCategory
                                        // and getCategoryLabel.
                                        category.add(jCategory.getString("id"));
                                        category.add(currentLocaleName.startsWith("ja") ? jCategory.getString("catname") :
                                                jCategory.getString("catnameen"));
                                        categories.add(category);
                                    }
                                    success = true;
                                }
                            }
                            callback.onResult(success);
                        }
                        catch (Exception e)
                        {
                            System.out.println(e);
                            callback.onResult(false);
                        }
                    }
                }
        ).start();
    }

    public void selectBgm(final int index)
    {
        // Deletes any copy left from an earlier choice before a new one is made.
        releaseProject();
        // The dialog shows before the copy and download, while renderTask is still null until
        // startRender.
        showRenderDialog();
        ProjectManager.getInstance().getCurrentProject().saveCopy(new DPProject.ProjectReadyListener() {
            @Override
            public void onReady(final DPProject project) {
                ShareActivity.this.project = project;

                String musicUrl = "";
                // An index past the list end leaves the URL empty, which renders with an empty
                // music path.
                if (index < bgmList.size()) musicUrl = (String)bgmList.get(index).get(1);

                if (!musicUrl.isEmpty()) {
                    // Runs on the thread-pool executor rather than AsyncTask's default executor.
                    new MusicDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{musicUrl});
                } else {
                    startRender("");
                }
            }
        });
    }

    public void selectCategory(int index) {
        // An index past the list end is ignored; a valid one stores the parsed id and pops the
        // category screen at once.
        if (index < categories.size())
        {
            selectedCategoryId = Integer.parseInt((String)categories.get(index).get(0));
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    // for cchannels
    public void loadChannels(ListCallback callback) {
        // Same caching short-circuit as the other loaders.
        if (channels != null && channels.size() > 0) {
            callback.onResult(true);
            return;
        }

        new Thread(
                new Runnable() {
                    public void run() {
                        boolean success = false;

                        try
                        {
                            String basicAuth = DensityUtils.encodeBasicAuth("YOUR_USERNAME", "YOUR_PASSWORD");

                            URL url = new URL(DensityUtils.serverUrl("https://userupload.cchan.tv/recvapp/channels/"));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Authorization", "Basic " + basicAuth);
                            connection.setRequestProperty("X-CChan-Language", DensityUtils.getLanguage());
                            connection.setRequestMethod("GET");
                            connection.setAllowUserInteraction( false );
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(10000);
                            connection.connect();

                            if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201)
                            {
                                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                br.close();
                                String jsonResponse = sb.toString();

                                JSONObject jObj = new JSONObject(jsonResponse);
                                int status = jObj.getInt("status");
                                // any other status reports failure
                                if (status != 200) {
                                    callback.onResult(false);
                                    return;
                                }

                                JSONArray jChannels = jObj.getJSONArray("channels");
                                if (jChannels != null && jChannels.length() > 0)
                                {
                                    // The no-channel entry is added only when the list is first
                                    // created, so it always sits at index 0 with id 0.
                                    if (channels == null) {
                                        channels = new ArrayList<ArrayList>();
                                        ArrayList<String> category = new ArrayList<String>();
                                        category.add("0");
                                        category.add(getResources().getString(R.string.cchan_no_channel));
                                        channels.add(category);
                                    }

                                    for (int i = 0; i < jChannels.length(); i++)
                                    {
                                        JSONObject jChannel = jChannels.getJSONObject(i);
                                        ArrayList<String> channel = new ArrayList<String>();
                                        channel.add(jChannel.getString("id"));
                                        channel.add(jChannel.getString("title"));
                                        channels.add(channel);
                                    }
                                    success = true;
                                }
                            }
                            callback.onResult(success);
                        }
                        catch (Exception e)
                        {
                            System.out.println(e);
                            callback.onResult(false);
                        }
                    }
                }
        ).start();
    }

    public void selectChannel(int index) {
        // Choosing index 0 stores id 0, which getChannelLabel treats as no selection.
        if (index < channels.size())
        {
            selectedChannelId = Integer.parseInt((String)channels.get(index).get(0));
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Raw AsyncTask: doInBackground forwards to downloadMusic, and onPostExecute forwards its
     * result on the main thread to onMusicDownloaded.
     */
    private class MusicDownloadTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onMusicDownloaded(String result)
        {
            super.onPostExecute(result);
            // A null result means the download failed, and no render starts.
            if (result != null)
            {
                startRender(result);
            }
        }

        protected String downloadMusic(String... args)
        {
            try
            {
                URL url = new URL(args[0]);
                String filename = url.getFile();
                // Keeps the part after the last slash of the URL's path and query:
                // "/bgm/files/song.mp3" gives "song.mp3", and "/a/b.mp3?x=1" gives "b.mp3?x=1".
                filename = filename.substring(filename.lastIndexOf("/") + 1);
                // The file goes into the current project's music directory, not the copy's.
                File musicDir = ProjectManager.getInstance().getCurrentProject().getMusicDir();
                File musicFile = new File(musicDir, filename);

                //open a URL connection
                URLConnection conn = url.openConnection();
                conn.connect();
                // Copies the URL content through an 8 KiB buffered stream into musicFile.
                DensityUtils.copy(new BufferedInputStream(url.openStream(), 8 * 1024), musicFile);
                return musicFile.getAbsolutePath();
            }
            catch (IOException e)
            {
                Logger.errorWithThrowable(this, "music file download failed", e);
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // selectBgm passes a String[], which arrives unchanged as the varargs array, so the
            // cast holds.
            return downloadMusic((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onMusicDownloaded((String) result);
        }
    }

    private class RenderTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onRenderComplete(String result)
        {
            super.onPostExecute(result);
            dismissRenderDialog();

            // Runs after the dialog is dismissed and passes the export path on to onVideoRendered.
            onVideoRendered(result);
        }

        protected String renderInBackground(Void... voids)
        {
            // The same path is handed to MovieCreator and returned as the result.
            final String exportPath = DPProject.getExportPath();

            // render must be done on a worker thread
            DPMovieScene[] sceneArray;
            // Reads the project field from the worker thread; selectBgm set it before startRender
            // ran.
            ArrayList<DPMovieScene> scenes = project.getScenes();

            // copy scene(s)
            sceneArray = new DPMovieScene[scenes.size()];
            for (int i=0; i<scenes.size(); i++)
            {
                // MovieCreator receives copies rather than the project's own scene objects.
                sceneArray[i] = scenes.get(i).copy();
            }

            // render to movie file is blocking
            MovieCreator movieCreator = new MovieCreator(project, sceneArray, exportPath, new MovieCreator.ProgressListener()
            {
                @Override
                public void onProgress(int progress) {
                    // publishProgress hands each value from the render thread to onProgressUpdate
                    // on the main thread.
                    publishProgress(new Integer[]{progress});
                }
            });
            // Blocks until rendering returns; the export path is then returned.
            movieCreator.renderScenes();
            return exportPath;
        }

        protected void updateRenderProgress(Integer... progress)
        {
            // The dialog may already be dismissed when a queued update arrives, so null is
            // checked.
            if (progressDialog != null)
                progressDialog.setProgress(progress[0]);
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // execute was given a Void[], so this cast holds.
            return renderInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onRenderComplete((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] objects)
        {
            // publishProgress passed an Integer[], so this cast holds.
            updateRenderProgress((Integer[])objects);
        }

        @Override
        protected void onCancelled()
        {
            // release project as we copied the original one
            dismissRenderDialog();
            // Clears renderTask first, then releaseProject deletes the copy that will never be
            // rendered.
            onVideoRendered(null);
            releaseProject();
        }
    }

    // for views
    public void showShareFragment() {
        // The share screen is the first back-stack entry, named shareExtraKey, which uploadVideo
        // and onVideoRendered pop back to.
        ShareExtraFragment fragment = new ShareExtraFragment();
        fragment.video = videoFile;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(shareExtraKey);
        transaction.replace(R.id.container, fragment);
        // Allows state loss because the activity's state may already be saved when this runs.
        transaction.commitAllowingStateLoss();
    }

    public void showCchanFragment() {
        ShareFormFragment fragment = new ShareFormFragment();
        fragment.activity = this;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(cchanKey);
        transaction.replace(R.id.container, fragment);
        // showCchanFragment runs from a render callback that can arrive after the activity saved
        // its state, where commit would throw IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    public void showBgmFragment() {
        BgmFragment fragment = new BgmFragment();
        fragment.activity = this;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(cchanBgmKey);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    public void showCategoryFragment() {
        CategoryFragment fragment = new CategoryFragment();
        fragment.activity = this;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(cchanCategoryKey);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    public void showChannelFragment() {
        ChannelFragment fragment = new ChannelFragment();
        fragment.activity = this;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(cchanChannelKey);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    /**
     * Result of a list load: true when the list was already cached or was filled by the request.
     */
    public interface ListCallback
    {
        void onResult(boolean result);
    }
}
