package de.mirorix.tools;

import android.hardware.Camera;
import android.view.Surface;

/**
 * Provides access to camera with additional safety layer for not available Camera.
 *
 */
public class CameraAccess {

    private Camera mCamera;

    public boolean isAvailable() {
        return mCamera != null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void loadCamera() {
        // release camera to avoid rebind problems
        releaseCamera();
        mCamera = getCameraInstance();
    }

    public void releaseCamera() {
        if (isAvailable()) {
            // mCamera is cleared here, so isAvailable turns false after release.
            mCamera.release();
            mCamera = null;
        }
    }

    public void setDisplayOrientation(int rotation) {
        int newRotation;
        switch (rotation) {
            case Surface.ROTATION_90:
                newRotation = 90;
                break;
            case Surface.ROTATION_180:
                // ROTATION_180 deliberately maps to 0, the same as no rotation.
                newRotation = 0;
                break;
            default:
                // no rotation
                newRotation = 0;
        }
        // Throws NullPointerException if no camera was loaded; check isAvailable first.
        mCamera.setDisplayOrientation(newRotation);
    }

    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Any failure, including a focus mode the device does not support, is caught below and
            // yields null.
            c = Camera.open();
            Camera.Parameters params = c.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            c.setParameters(params);
        } catch (Exception e) {
            // camera not available, the result stays null
        }
        return c;
    }
}
