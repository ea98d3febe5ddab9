/*
 * Adds a clip from the gallery. Item 1 of the add-clip dialog starts a chooser for a result, and
 * the test answers with a content Uri that DeviceMediaStore, set up under the "media" authority,
 * maps to a copied sample clip. The editor then adds a scene with that file's path and the clip's
 * full duration.
 */
package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.host.DeviceMediaStore;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GalleryImportTest extends EditorTestCase {

    @Test
    public void aVideoPickedFromTheGalleryIsAdded() throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openEditor(1);
        File video = TestMedia.copy(TestMedia.CLIP, new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM"));

        RecyclerView clips = editor.findViewById(R.id.clips_list);
        clips.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_clip).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;

        // DeviceMediaStore.add gives the Uri for the copied file. The scene is added after the
        // result call returns, hence the wait.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(DeviceMediaStore.add(video.getPath())));
        TestSupport.waitFor(() -> project.getSceneCount() == 2);
        assertEquals(video.getPath(), project.getScene(1).getVideo().getVideoPath());
        assertEquals(TestMedia.CLIP_MS, project.getScene(1).getVideo().getDuration());
    }
}
