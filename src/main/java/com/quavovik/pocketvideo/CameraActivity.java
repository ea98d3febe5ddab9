/*
 * Records one video into a file from the current project while showing a live camera preview, then
 * hands the file path back to the calling activity. onCreate wires the buttons, picks a recording
 * profile and registers for surface callbacks. onResume opens the camera through the inner
 * controller, and the surface callbacks attach and size the preview and enable the record button.
 * The first record tap binds a MediaRecorder to the open camera and starts it; the next tap stops
 * it and finishes with RESULT_OK and the path. onPause frees the recorder and the camera, and
 * onResume reopens the camera.
 */
package com.quavovik.pocketvideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavovik.pocketvideo.camera.CameraHelper;
import com.quavovik.pocketvideo.camera.PreviewSizeSelector;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.util.Logger;
import com.quavovik.pocketvideo.view.PushableImageView;

import java.io.File;
import java.io.IOException;

public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ToggleButton recordButton;
    private PushableImageView flashButton;

    /**
     * True only between a successful startRecording and the next stopRecording; it guards the call
     * to recorder.stop.
     */
    private boolean recording = false;
    /**
     * Tracks the torch state as toggled by the flash button; it starts off.
     */
    private boolean flashOn = false;
    /**
     * Size from the last surfaceChanged call; both stay 0 until the surface reports one.
     */
    private int surfaceWidth = 0, surfaceHeight = 0;
    /**
     * Last sensor reading snapped to 0, 90, 180 or 270; it is read only when a recording starts.
     */
    private int deviceOrientation = 0;

    private MediaRecorder recorder;
    private CamcorderProfile profile;
    /**
     * Fetched once in onCreate; the same File is given to the recorder and returned in the result.
     */
    private File outputFile;
    private CameraHelper cameraManager;
    private CameraController controller;
    private OrientationEventListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the result up front means any exit other than finishWithResult (back, camera
        // failure) reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);

        recordButton = (ToggleButton) findViewById(R.id.btn_record);
        // Stays disabled until surfaceCreated has attached the preview, so recording cannot start
        // before there is a surface.
        recordButton.setEnabled(false);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleRecording();
            }
        });

        findViewById(R.id.btn_camera_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        // Tries the 720p profile first; if the lookup throws, it logs the error and falls back to
        // QUALITY_HIGH.
        try {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(this, "CamcorderProfile not available", e);
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        cameraManager = new CameraHelper();
        controller = new CameraController();

        outputFile = ProjectManager.getInstance().getCurrentProject()
                .createVideoFile();

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Each bucket is closed at its top, so 45 gives 0 and 100 gives 90. Readings of 0,
                // above 315 or negative (unknown orientation) match no branch and give 0.
                int currentOrientation = 0;

                if (orientation > 0 && orientation <= 45) {
                    currentOrientation = 0;
                } else if (orientation > 45 && orientation <= 135) {
                    currentOrientation = 90;
                } else if (orientation > 135 && orientation <= 225) {
                    currentOrientation = 180;
                } else if (orientation > 225 && orientation <= 315) {
                    currentOrientation = 270;
                }

                deviceOrientation = currentOrientation;
            }
        };

        flashButton = (PushableImageView) findViewById(R.id.btn_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips flashOn and the torch together; the torch calls do nothing while no camera
                // is open.
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.flash_btn_on);
                    flashOn = false;
                    controller.disableTorch();
                } else {
                    flashButton.setImageResource(R.drawable.flash_btn_off);
                    flashOn = true;
                    controller.enableTorch();
                }
            }
        });

        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // this device has a camera flash
            flashButton.setVisibility(View.VISIBLE);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The notice appears on every launch until the user taps OK, which stores the flag.
        // setCancelable(false) makes OK the only way to close it.
        boolean isAlertShowed = prefs.getBoolean("isAlertShowed", false);
        if (isAlertShowed == false) {
            new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.video_record_mode)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("isAlertShowed", true);
                            editor.apply();
                        }
                    }).show();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The recorder is stopped and freed before the camera it records from is released, and the
        // sensor listener is switched off so it does not run while paused.
        super.onPause();
        stopRecording();
        releaseRecorder();
        controller.release();
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
        // The camera is reopened on every resume because onPause releases it. On failure a toast
        // is shown and the activity finishes, keeping RESULT_CANCELED.
        if (!controller.reopenCamera()) {
            Toast.makeText(this, "Can't open the camera.\nPlease restart your phone.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // previewDisplaySet becomes true only after a holder has been attached. On a later resume
        // the surface already exists, so the reopened camera is attached here; on the first resume
        // surfaceCreated does it instead.
        if (controller != null && controller.isPreviewDisplaySet()) {
            controller.setPreviewDisplay(surfaceHolder);
            controller.startPreview();
        }
    }

    private void toggleRecording() {
        // A second tap stops and returns the file. A failed start frees the recorder and leaves
        // recording false, so the next tap tries again.
        if (recording) {
            stopRecording();
            finishWithResult();
        } else if (startRecording()) {
            recording = true;
        } else {
            releaseRecorder();
            Logger.error(this, "unable to use camera");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The new size is stored, the view is resized to the preview aspect ratio, and the preview
        // is started.
        surfaceWidth = width;
        surfaceHeight = height;
        updatePreviewSize();
        if (controller != null) {
            controller.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        controller.setPreviewDisplay(holder);
        recordButton.setEnabled(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void switchCamera() {
        try {
            // If the next camera cannot be opened, camera stays null while previewSize keeps the
            // old size. updatePreviewSize still works, then setPreviewDisplay throws a
            // NullPointerException, which is caught here and shown as a toast.
            controller.switchToNextCamera();
            updatePreviewSize();
            controller.setPreviewDisplay(surfaceHolder);
            controller.startPreview();
        } catch (NullPointerException exc) {
            Toast.makeText(this, R.string.unable_to_switch_cameras, Toast.LENGTH_LONG).show();
        }
    }

    private boolean startRecording() {
        try {
            recorder = new MediaRecorder();
            // The calls follow the order MediaRecorder requires: camera, sources, profile, output
            // and preview, then prepare before start.
            if (!controller.bindRecorder(recorder)) {
                Logger.error(this, "failed to set MediaRecorder");
                return false;
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(profile);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setPreviewDisplay(surfaceHolder.getSurface());

            // Shifts the preview rotation back by 90 degrees, so 90 gives 0 and 0 gives 270.
            int displayRotation = (controller.getDisplayOrientation() - 90 + 360) % 360;

            int rotationForRecorder;
            // isSupported returns true for a front-facing camera. Back camera example:
            // displayOrientation 90 and device 0 give (0 + 90 + 0) % 360 = 90. Front example:
            // displayOrientation 270 and device 0 give (270 + 180) % 360 = 90.
            if (controller.isSupported()) {
                rotationForRecorder = ((-deviceOrientation + 270) + displayRotation) % 360;
            } else {
                rotationForRecorder = ((deviceOrientation + 90) + displayRotation) % 360;
            }
            recorder.setOrientationHint(rotationForRecorder);
            recorder.prepare();
            // The button animation runs just before recording begins.
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.rec_button_scale);
            recordButton.startAnimation(fadeIn);
            recorder.start();
        } catch (IOException exc) {
            Logger.errorWithThrowable(this, "failed to prepare MediaRecorder", exc);
            return false;
        } catch (RuntimeException exc) {
            Logger.errorWithThrowable(this, "Runtime Exception", exc);
            return false;
        }
        return true;
    }

    private void updatePreviewSize() {
        // The width fills the surface and the height is width times the preview ratio. Example: a
        // 1080x1920 portrait surface with a 1280x720 preview gives 1080 * 1280 / 720 = 1920.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layout.width = surfaceWidth;
        layout.height = (int) ((surfaceWidth) * controller.getAspectRatio(surfaceWidth > surfaceHeight));
        surfaceView.setLayoutParams(layout);
    }

    private void releaseRecorder() {
        // Resets, releases and clears the field, so later calls, such as onPause after
        // finishWithResult, do nothing.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        if (recording) {
            // The flag is cleared before stop, so a stop that throws still leaves the activity not
            // recording; the failure is only logged.
            recording = false;
            try {
                recorder.stop();
            } catch (RuntimeException exc) {
                Logger.errorWithThrowable(this, "failed to stop camera recording", exc);
            }
        }
    }

    private void finishWithResult() {
        releaseRecorder();
        Intent result = new Intent();
        Bundle extras = new Bundle();
        // The caller reads the recorded path from the "video" extra.
        extras.putString("video", outputFile.getPath());
        result.putExtras(extras);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Holds the single open Camera and the settings derived from it. cameraId survives pause, so
     * reopenCamera opens the same camera that was in use before.
     */
    private class CameraController {

        private Camera camera;
        private Camera.Size previewSize;
        private int cameraId = 0;
        private boolean previewDisplaySet = false;

        private boolean supported;
        private int displayOrientation;

        /**
         * Returns false with camera null when opening fails, leaving previewSize and the other
         * fields as they were. Continuous-video focus is preferred and auto focus is the fallback.
         * The display orientation and the front-facing flag are read for cameraId, which every
         * caller passes as id.
         */
        private boolean openCamera(int id) {
            camera = getCamera(id);

            if (camera == null) {
                return false;
            }

            Camera.Parameters params = camera.getParameters();
            previewSize = new PreviewSizeSelector(params).getPreviewSize();
            params.setPreviewSize(previewSize.width, previewSize.height);
            if (params.getSupportedFocusModes() != null) {
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            if (params.getSupportedWhiteBalance() != null) {
                if (params.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                }
            }
            camera.setParameters(params);

            displayOrientation = cameraManager.getDisplayOrientation(CameraActivity.this, cameraId);
            camera.setDisplayOrientation(displayOrientation);

            CameraHelper.CameraInfoData cameraInfo = new CameraHelper.CameraInfoData();
            cameraManager.readCameraInfo(cameraId, cameraInfo);

            supported = cameraInfo.isFrontFacing();

            return true;
        }

        /**
         * Any exception from opening is printed and turned into a null return.
         */
        private Camera getCamera(int id) {
            Camera c = null;
            try {
                c = cameraManager.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        private void releaseCamera() {
            if (camera == null) {
                return;
            }
            camera.release();
            camera = null;
        }

        /**
         * Landscape gives height/width and portrait gives width/height. With a 1280x720 preview,
         * portrait gives 1.777 and landscape gives 0.5625.
         */
        public float getAspectRatio(boolean landscape) {
            float nominator, denominator;
            if (landscape) {
                nominator = previewSize.height;
                denominator = previewSize.width;
            } else {
                nominator = previewSize.width;
                denominator = previewSize.height;
            }
            return nominator / denominator;
        }

        public void setPreviewDisplay(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                // The flag is set only when attaching succeeds; an IOException is logged and
                // leaves it unchanged.
                previewDisplaySet = true;
            } catch (IOException e) {
                Logger.errorWithThrowable(this, e.getMessage(), e);
            }
        }

        public boolean reopenCamera() {
            return openCamera(cameraId);
        }

        public boolean bindRecorder(MediaRecorder recorder) {
            if (camera != null) {
                // The camera ends up unlocked, which MediaRecorder needs before it can take the
                // camera.
                camera.lock();
                camera.unlock();
                recorder.setCamera(camera);
                return true;
            }
            return false;
        }

        public void release() {
            releaseCamera();
        }

        public void switchToNextCamera() {
            releaseCamera();
            // Wraps to the first camera, so with two cameras id 1 goes to 0. The result of
            // openCamera is ignored, so a failure leaves camera null.
            cameraId = (cameraId + 1) % cameraManager.getCameraCount();
            openCamera(cameraId);
        }

        public boolean isSupported() {
            return supported;
        }

        public boolean isPreviewDisplaySet() {
            return previewDisplaySet;
        }

        public void startPreview() {
            // Needs an open camera and throws if camera is null.
            camera.startPreview();
        }

        public int getDisplayOrientation() {
            return displayOrientation;
        }

        /**
         * Reads the parameters, changes the flash mode and writes them back; a RuntimeException
         * from the camera is logged, not rethrown.
         */
        public void enableTorch() {
            if (camera != null) {
                try {
                    Camera.Parameters params = camera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);
                } catch (RuntimeException exc) {
                    Logger.errorWithThrowable(this, "Runtime Exception", exc);
                }
            }
        }

        public void disableTorch() {
            if (camera != null) {
                try {
                    Camera.Parameters params = camera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                } catch (RuntimeException exc) {
                    Logger.errorWithThrowable(this, "Runtime Exception", exc);
                }
            }
        }
    }
}
