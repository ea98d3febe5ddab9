/*
 * Thin wrapper over the legacy Camera API that counts cameras, opens one by index and reads its
 * facing and sensor orientation. From those values and the current display rotation it computes
 * the preview rotation that matches the screen.
 */
package com.quavovik.pocketvideo.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

    /**
     * Plain holder for the two CameraInfo fields this class needs, filled by readCameraInfo.
     */
    public static class CameraInfoData {
        public int facing;
        public int orientation;

        public boolean isFrontFacing()
        {
            return (this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    public int getCameraCount()
    {
        return Camera.getNumberOfCameras();
    }

    public int getDisplayOrientation(Activity activity, int cameraIndex)
    {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        // Any rotation value outside these four leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        CameraInfoData data = new CameraInfoData();

        readCameraInfo(cameraIndex, data);

        int result;
        // Front cameras are mirrored, so the angles are added and the sum inverted; back cameras
        // subtract the screen rotation. Example: a front sensor at 270 with the screen at 90 gives
        // (270+90)%360 = 0, then (360-0)%360 = 0; a back sensor at 90 with the screen at 0 gives
        // 90.
        if (data.isFrontFacing()) {
            result = (data.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (data.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public Camera openCamera(int cameraIndex)
    {
        return Camera.open(cameraIndex);
    }

    /**
     * Fills the caller's data object rather than returning a new one.
     */
    public void readCameraInfo(int cameraIndex, CameraInfoData data)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo(cameraIndex, info);

        data.facing = info.facing;
        data.orientation = info.orientation;
    }





}
