/*
 * Ties the back camera's lifetime to the surface callbacks. surfaceCreated opens the camera and
 * attaches the surface; surfaceChanged picks a preview size and rotation for the new size and
 * restarts the preview; surfaceDestroyed stops and releases the camera. If no back camera exists
 * or opening fails, mCamera stays null and the later callbacks do nothing. View angles read from
 * the camera parameters replace ARData's defaults, so marker projection matches the picture.
 */
package de.mirorix.ar;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.List;

/**
 * Shows the picture of the back camera while the surface exists and reports the camera's view
 * angles to {@link ARData}. Without a usable camera the surface stays empty.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera = null;
	/**
	 * The id is used to read the sensor orientation in getDisplayOrientation. It is -1 when no
	 * back camera was found.
	 */
	private int mCameraId = -1;

	@SuppressWarnings("deprecation")
	public CameraSurface(Context context) {
		super(context);
		getHolder().addCallback(this);
		// needed before Android 3.0, ignored later
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCameraId = findBackCamera();
		if (mCameraId < 0) {
			Log.e(getClass(), "No back camera");
			return;
		}
		try {
			mCamera = Camera.open(mCameraId);
			mCamera.setPreviewDisplay(holder);
		} catch (IOException | RuntimeException e) {
			// The camera is missing or used by another app
			Log.e(getClass(), "Camera not available: " + e);
			// Releasing sets mCamera back to null, so surfaceChanged and surfaceDestroyed skip the
			// camera.
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		// The preview is stopped before its size and orientation change, and started again at the
		// end.
		mCamera.stopPreview();

		int orientation = getDisplayOrientation();
		Camera.Parameters parameters = mCamera.getParameters();
		// The preview sizes are given along the sensor, which is turned by 90 or 270 degrees
		// against a portrait screen.
		boolean turned = orientation % 180 != 0;
		Camera.Size size = getBestPreviewSize(parameters.getSupportedPreviewSizes(), turned ? height : width,
				turned ? width : height);
		parameters.setPreviewSize(size.width, size.height);
		mCamera.setParameters(parameters);
		mCamera.setDisplayOrientation(orientation);

		// Only positive angles replace the values in ARData; otherwise the previous angles stay.
		if (parameters.getHorizontalViewAngle() > 0 && parameters.getVerticalViewAngle() > 0) {
			ARData.setViewAngles(parameters.getHorizontalViewAngle(), parameters.getVerticalViewAngle());
		}
		mCamera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	private static int findBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Degrees the preview must be turned so it stands upright on the screen as it is turned now.
	 */
	private int getDisplayOrientation() {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int degrees;
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			degrees = 0;
			break;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// With a sensor orientation of 90 and the screen at rotation 0, this gives 90. Adding 360
		// keeps the result non-negative: 90 - 270 + 360 = 180.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * The largest size whose aspect ratio comes closest to the given one.
	 */
	private static Camera.Size getBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
		double targetRatio = (double) width / height;
		Camera.Size best = null;
		double bestDifference = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			// For example, 1920x1080 has a ratio of 1.78, so against a target of 1.78 its
			// difference is 0.
			double difference = Math.abs((double) size.width / size.height - targetRatio);
			// A size wins when its ratio is closer by more than 0.01, or about as close and larger
			// in area. bestDifference keeps the smallest difference seen so far.
			if (best == null || difference < bestDifference - 0.01
					|| (Math.abs(difference - bestDifference) <= 0.01 && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDifference = Math.min(difference, bestDifference);
			}
		}
		return best;
	}
}
