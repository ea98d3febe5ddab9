/*
 * Drives ShareActivity under Robolectric with an exported movie on disk, checking the share
 * screen's video and rows, the system chooser it starts, and the whole channel upload path. Before
 * each test the setup method builds a project with one imported clip and copies a movie into the
 * export path; openShare then starts the activity with that movie's path as an extra. Helpers read
 * the fragment in R.id.container after a layout pass, so tests move from page to page by waiting
 * for the expected fragment class. The channel test continues through a browser sign-in round
 * trip, runs the queued UploadService intent by hand and inspects the upload's files.
 */
package com.quavovik.pocketvideo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavovik.pocketvideo.AppTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.StandIns;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.host.DeviceCodecs;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.model.ProjectManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ShareActivityTest extends AppTestCase {
    /**
     * The movie the share screen is opened with; its path is the intent extra, and its name must
     * end the shared content URI.
     */
    private File movie;
    /**
     * Kept from openShare so the channel test can pause, stop and resume the same activity and
     * hand it new intents.
     */
    private org.robolectric.android.controller.ActivityController<ShareActivity> controller;

    @Before
    public void exportedMovie() throws Exception {
        StandIns.start();
        DPProject project = ProjectManager.getInstance().createProject();
        project.reload();
        // The clip goes into the project's import folder and becomes its only scene, which the
        // channel test later reads back as scene 0.
        File clip = TestMedia.copy(TestMedia.CLIP, new File(project.getDir(), "import"));
        project.addClip(DPVideoClip.create(clip.getPath(), null));
        TestMedia.save(project);
        // The exported movie is a copy of the same clip media, so the share screen gets a playable
        // video.
        movie = TestMedia.copyTo(TestMedia.CLIP, new File(DPProject.getExportPath()));
    }

    private ShareActivity openShare() {
        Intent intent = new Intent().putExtra("exported_video_path", movie.getPath());
        // setup() takes the activity through create, start and resume, so the returned activity is
        // already on screen.
        controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity activity = controller.get();
        TestSupport.layout(activity);
        return activity;
    }

    /**
     * Lays out first so a fragment just committed is attached before the container is searched;
     * the result is null if the container is empty.
     */
    private static Fragment shown(ShareActivity activity) {
        TestSupport.layout(activity);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void shareScreenShowsTheMovieAndSendsItOut() throws Exception {
        ShareActivity activity = openShare();
        Fragment extra = shown(activity);
        // The first page plays the exported movie, so its video view's path must equal the movie's
        // path.
        VideoView video = extra.getView().findViewById(R.id.inside_video);
        assertEquals(movie.getPath(), shadowOf(video).getVideoPath());

        LinearLayout rows = extra.getView().findViewById(R.id.share_rows);
        // Two rows: the first sends the file out, and the second's title is the tweet_about_unda
        // string.
        assertEquals(2, rows.getChildCount());
        assertEquals(activity.getString(R.string.tweet_about_unda),
                ((TextView) rows.getChildAt(1).findViewById(R.id.fb_pref_title)).getText().toString());

        // The first row starts a chooser; the real send intent sits inside it as EXTRA_INTENT.
        rows.getChildAt(0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The movie goes out as a content URI rather than a file path, and that URI's path still
        // ends in the movie's file name.
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith(movie.getName()));
    }

    /**
     * Sets the text directly, without key events, which is enough for the form to read it on
     * submit.
     */
    private static void type(Fragment form, int id, String text) {
        ((android.widget.EditText) form.getView().findViewById(id)).setText(text);
    }

    /**
     * Waits until the given page class is shown, then clicks the row at position with the view its
     * adapter builds, so the list's listener receives the same arguments as for a real tap; the id
     * passed equals the position.
     */
    private static void pick(ShareActivity activity, Class<?> page, int position) throws Exception {
        TestSupport.waitFor(() -> page.isInstance(shown(activity)));
        ListView list = shown(activity).getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.layout(activity);
    }

    /** A form's submission refused with an alert; its message. */
    private static String refusal(Fragment form) {
        // Reads the most recent alert, so if the click showed none, an older alert's message would
        // be returned again.
        form.getView().findViewById(R.id.share).performClick();
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The services started since the last call that are UploadService. */
    private static int uploadsStarted(java.util.List<Intent> started) {
        Intent next;
        int count = 0;
        // Each getNextStartedService call removes one intent from the application's queue, so a
        // later call sees only services started since the previous drain.
        while ((next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents for other services are consumed and dropped; only UploadService ones are
            // kept in started and counted.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(UploadService.class.getName())) {
                started.add(next);
                count++;
            }
        }
        return count;
    }

    /** The channel row shows only in Japanese, where the categories have their Japanese names. */
    @Test
    @Config(qualifiers = "+ja", shadows = {DeviceCodecs.Extractor.class, DeviceCodecs.Codec.class})
    public void cChannelUploadFromMusicToSignInAndUpload() throws Exception {
        DPProject project = ProjectManager.getInstance().getCurrentProject();
        // the device's codecs, and the clip and the song picked below as its decoders give them
        DeviceCodecs.install(project.getVideoWidth(), project.getVideoHeight());
        DeviceCodecs.addClip(project.getScene(0).getVideo().getVideoPath());
        DeviceCodecs.addSound(new File(project.getMusicDir(), "bright.mp3").getPath(), 44100, 1000, 3);
        ShareActivity activity = openShare();
        // The cchan row leads to the music page, which lists two entries; the second is picked,
        // and done starts the render.
        shown(activity).getView().findViewById(R.id.cchan).performClick();
        TestSupport.waitFor(() -> shown(activity) instanceof BgmFragment);
        ListView music = shown(activity).getView().findViewById(R.id.list);
        assertEquals(2, music.getAdapter().getCount());
        music.performItemClick(music.getAdapter().getView(1, null, music), 1, 1);
        shown(activity).getView().findViewById(R.id.done).performClick();

        // the render goes through the device's encoders, with progress, to the form: the clip's
        // 20 frames at the channel's 544x960 and its sound
        TestSupport.waitFor(() -> shown(activity) instanceof ShareFormFragment);
        File rendered = new File(activity.videoFile.mCchanVideoFilePath);
        // The bound is 20 frames at 544x960 with 1.5 bytes a pixel: 20 * 544 * 960 * 3 / 2 =
        // 15,667,200 bytes, which the rendered file must exceed.
        assertTrue(rendered.length() > 20L * 544 * 960 * 3 / 2);

        Fragment form = shown(activity);
        // Each refusal names only the first empty field, so the title alert comes before the
        // description alert.
        assertEquals("Please enter a title.", refusal(form));
        type(form, R.id.title, "My movie");
        assertEquals("Please enter a description.", refusal(form));
        type(form, R.id.description, "Made with the stand-ins");
        // Split at commas with the spaces around each part trimmed and numbered from 1, this gives
        // tag1 cafe, tag2 food and tag3 tokyo; fields.json below checks tag2.
        type(form, R.id.tags, "cafe , food,tokyo");
        // The non-ASCII shop name must come back unchanged in the uploaded JSON's shopname.
        type(form, R.id.shop_name, "Café Ü");
        form.getView().findViewById(R.id.category_field).performClick();
        // Position 2 in the category list shows as グルメ under the ja qualifier and is sent as
        // cateid 3.
        pick(activity, CategoryFragment.class, 2);
        assertEquals("グルメ", ((TextView) shown(activity).getView().findViewById(R.id.category)).getText().toString());
        form = shown(activity);
        // The channel field is on screen only in this locale; row 1 of its list is sent as
        // channelid 11.
        android.view.View channel = form.getView().findViewById(R.id.channel_field);
        assertTrue(channel.isShown());
        channel.performClick();
        pick(activity, ChannelFragment.class, 1);
        form = shown(activity);

        // no token yet: the browser signs in and comes back to the app with one
        form.getView().findViewById(R.id.share).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(StandIns.cchan.baseUrl() + "/ccauth/selfie", browser.getData().toString());
        java.net.HttpURLConnection signIn = (java.net.HttpURLConnection) new java.net.URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        signIn.setInstanceFollowRedirects(false);
        signIn.setRequestMethod("POST");
        signIn.setDoOutput(true);
        signIn.getOutputStream().write("user=tester".getBytes("UTF-8"));
        assertEquals(302, signIn.getResponseCode());
        Uri back = Uri.parse(signIn.getHeaderField("Location"));
        // the browser was in front: the app comes back with the new intent, once without the
        // token, which uploads nothing, then with it
        java.util.List<Intent> started = new java.util.ArrayList<>();
        // Each pass delivers the VIEW intent between stop and restart, as when a browser returns
        // to an activity already in the back stack: the query-less URI must start no upload and
        // the full one exactly one.
        for (Uri data : new Uri[] {back.buildUpon().clearQuery().build(), back}) {
            controller.pause().stop();
            controller.newIntent(new Intent(Intent.ACTION_VIEW, data)).restart().start().resume();
            TestSupport.layout(activity);
            assertEquals(data == back ? 1 : 0, uploadsStarted(started));
        }
        Intent upload = started.get(0);
        assertEquals(0, upload.getIntExtra("command", -1));
        // A started service is only queued here, so it is built and its handleIntent called
        // directly; idle then lets the work it posted finish.
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        TestSupport.idle();

        File[] uploads = StandIns.cchan.uploads().toFile().listFiles();
        // Each upload gets its own folder; sorting by modification time makes the last folder this
        // test's upload, even if earlier runs left others.
        java.util.Arrays.sort(uploads, java.util.Comparator.comparingLong(File::lastModified));
        File folder = uploads[uploads.length - 1];
        // The uploaded clip must have exactly the rendered file's length.
        assertEquals(rendered.length(), new File(folder, "clipfile.MOV").length());
        String fields = new String(java.nio.file.Files.readAllBytes(new File(folder, "fields.json").toPath()), "UTF-8");
        org.json.JSONObject meta = new org.json.JSONObject(fields);
        assertEquals("My movie", meta.getString("title"));
        assertEquals("3", meta.getString("cateid"));
        assertEquals("11", meta.getString("channelid"));
        assertEquals("food", meta.getString("tag2"));
        assertEquals("Café Ü", meta.getString("shopname"));
        // The uploading flag is cleared once the service has finished its work.
        assertTrue(!activity.videoFile.mUploadingCChannel);

        // the user leaves the app and comes back: the sign-in gave one upload only
        controller.pause().stop().restart().start().resume();
        TestSupport.layout(activity);
        assertEquals(0, uploadsStarted(started));
    }
}
