/*
 * Runs the editor's camera path under Robolectric, reached through item 0 of the add-clip dialog.
 * The first test grants the permissions, starts CameraActivity from the editor's request and feeds
 * it preview surface callbacks. It then works the flash, switch and record buttons and hands the
 * activity's result back to the editor, which adds the recorded file as a new scene. The second
 * test answers the permission request with the microphone refused and checks that no activity
 * starts.
 */
package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quavovik.pocketvideo.CameraActivity;
import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.TestSupport;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public class CameraClipTest extends EditorTestCase {

    /** The phone's back and front cameras: each previews at 1280x720 and records 720p. */
    private static void installCameras() {
        // Ids 0 and 1 become the back and front cameras. Each is opened once to add the 1280x720
        // preview size and then released, and each gets a 720p MPEG-4 profile with H.264 video and
        // AAC sound.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
            camera.release();
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                    0, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        }
    }

    @Test
    public void aClipRecordedWithTheCameraIsAdded() throws Exception {
        installCameras();
        // With camera, microphone and storage already granted, the editor opens the camera screen
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openEditor(1);
        RecyclerView clips = editor.findViewById(R.id.clips_list);
        // With one clip, the cell at position 1 carries the add button, and item 0 of the dialog
        // it opens is the camera.
        clips.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_clip).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        SurfaceView preview = camera.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each registered callback learns of a created surface and of a 720-wide, 1280-high size.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 720, 1280);
        }

        // the torch goes on with the flash button, and the switch button turns to the front camera
        camera.findViewById(R.id.btn_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
        camera.findViewById(R.id.btn_camera_switch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // the record button starts and stops; the recorder's file becomes the new clip
        camera.findViewById(R.id.btn_record).performClick();
        camera.findViewById(R.id.btn_record).performClick();
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result names the recorder's output path in its "video" extra. The sample clip is
        // copied there so that the editor finds a readable video when the result arrives.
        File recorded = new File(result.getStringExtra("video"));
        TestMedia.copyTo(TestMedia.CLIP, recorded);
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, result);
        // The scene is not added during the result call itself, so the test polls until a second
        // scene exists before checking its path.
        TestSupport.waitFor(() -> project.getSceneCount() == 2);
        assertEquals(recorded.getPath(), project.getScene(1).getVideo().getVideoPath());
    }

    @Test
    public void theCameraIsNotOpenedWhenTheMicrophoneIsRefused() throws Exception {
        openEditor(1);
        RecyclerView clips = editor.findViewById(R.id.clips_list);
        clips.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_clip).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Nothing was granted, so the camera choice requests permissions, and the second entry of
        // the request is the microphone.
        String[] asked = shadowOf(editor).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[1]);
        // the system's permission screen answers: camera and storage allowed, microphone refused
        shadowOf(editor).clearNextStartedActivities();
        // The grant results match the requested array by index, so only index 1, RECORD_AUDIO, is
        // denied. Earlier started activities were cleared, so the null check sees only what this
        // answer starts.
        editor.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
    }
}
