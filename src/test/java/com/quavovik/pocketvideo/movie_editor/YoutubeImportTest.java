/*
 * Follows a YouTube video import end to end. It starts at the add_clip button of the editor's row
 * at position 1, goes through the dialog's fourth item, and continues in a YoutubeImporterActivity
 * built from the intent the editor started. There a search returns one result, which opens
 * MovieAdjustmentFragment; the volume is set, and Done finishes the activity with a result
 * carrying a duration and a file path. That result is handed back to the editor, which must add a
 * second scene marked as YouTube, with the chosen volume and an end time matching the duration.
 */
package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.StandIns;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.model.DPVideoClip;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class YoutubeImportTest extends EditorTestCase {

    @Test
    public void aVideoFoundOnYoutubeIsTrimmedDownloadedAndAdded() throws Exception {
        StandIns.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openEditor(1);
        RecyclerView clips = editor.findViewById(R.id.clips_list);
        clips.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_clip).performClick();
        // Item 3 of the dialog that add_clip opened is the one that starts the importer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;

        // Robolectric does not launch started activities, so the importer is built by hand from
        // the editor's intent.
        YoutubeImporterActivity importer = Robolectric.buildActivity(YoutubeImporterActivity.class, open).setup().get();
        TestSupport.layout(importer);
        EditText search = importer.findViewById(R.id.search);
        search.setText("city walk");
        // IME_ACTION_SEARCH acts as the keyboard's search key, which starts the query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = importer.findViewById(R.id.results);
        TestSupport.waitFor(() -> {
            TestSupport.layout(importer);
            return results.getAdapter().getItemCount() == 1;
        });
        assertEquals("City walk", ((TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        results.findViewHolderForAdapterPosition(0).itemView.performClick();

        TestSupport.waitFor(() -> {
            TestSupport.layout(importer);
            return importer.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MovieAdjustmentFragment;
        });
        ((SeekBar) importer.findViewById(R.id.volume)).setProgress(50);
        importer.findViewById(R.id.done).performClick();
        TestSupport.waitFor(importer::isFinishing);

        Intent result = shadowOf(importer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // The result carries the duration, 1000, and the path of a file that must exist.
        assertEquals(1000, result.getIntExtra("duration", 0));
        assertTrue(new File(result.getStringExtra("video_path")).isFile());

        // receiveResult delivers the importer's result to the editor under the intent of the
        // original request.
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, result);
        TestSupport.waitFor(() -> project.getSceneCount() == 2);
        DPVideoClip added = project.getScene(1).getVideo();
        assertTrue(added.mIsYouTube);
        assertEquals(0.5f, added.mAudioVolume, 0.001f);
        // The end time equals the duration the importer reported.
        assertEquals(1000, added.mEndTime);
    }
}
