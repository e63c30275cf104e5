/*
 * Wraps the android.hardware.Camera API for the scanner. openDriver must come first: it opens the
 * camera, binds it to the surface and fixes the preview size, focus mode and torch. startPreview
 * then starts frames and the focus loop, requestPreviewFrame delivers one frame at a time to a
 * callback, and buildLuminanceSource wraps that frame for decoding. In AUTO focus mode, focus()
 * and the auto focus callback re-arm each other through a Handler every two seconds until
 * stopPreview removes the pending run. closeDriver stops the preview and releases the camera; the
 * public methods are synchronized on this instance.
 */
package de.mirorix.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera of the scanner: opens and configures it, runs the preview with auto focus,
 * switches the torch and hands out single preview frames for decoding.
 */
final class CameraManager {

	/** Time between two focus runs while the camera focuses only on request. */
	private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

	private final Context context;
	private final OpenCameraInterface openCameraInterface;
	private final ExposureInterface exposureInterface;
	private final Handler autoFocusHandler;
	private final Runnable autoFocusRunnable;
	private final Camera.AutoFocusCallback autoFocusCallback;

	private Camera camera;
	private Camera.Size previewSize;
	private boolean previewing;
	/** True when the focus mode needs autoFocus() calls, false for continuous focus modes. */
	private boolean useAutoFocus;

	CameraManager(Context context) {
		this.context = context;
		openCameraInterface = new DefaultOpenCameraInterface();
		exposureInterface = new DefaultExposureInterface();
		// Bound to the looper of the thread that constructs the manager, so the delayed focus runs
		// happen on that thread; the constructor must run on a thread with a looper.
		autoFocusHandler = new Handler();
		autoFocusRunnable = new Runnable() {
			@Override
			public void run() {
				focus();
			}
		};
		autoFocusCallback = new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera focusedCamera) {
				// focus again after a while, the scene may change
				autoFocusHandler.postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL_MS);
			}
		};
	}

	/**
	 * Opens the camera, shows its preview on the given surface and sets the preview size closest
	 * to the screen, the focus mode and the torch.
	 *
	 * @throws IOException if there is no camera or the surface cannot take the preview
	 */
	synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// A null camera is turned into an IOException, so callers handle a missing camera the same
		// way as a surface failure.
		Camera theCamera = openCameraInterface.open();
		if (theCamera == null) {
			throw new IOException("No camera available");
		}
		camera = theCamera;
		camera.setPreviewDisplay(holder);

		Camera.Parameters parameters = camera.getParameters();
		// Null when the camera lists no sizes; the camera's default preview size then stays.
		Camera.Size bestSize = findBestPreviewSize(parameters);
		if (bestSize != null) {
			parameters.setPreviewSize(bestSize.width, bestSize.height);
		}

		List<String> focusModes = parameters.getSupportedFocusModes();
		// Reset on every open so that a previous camera's mode does not carry over; when neither
		// mode is supported, the default focus mode stays and no autoFocus calls are made.
		useAutoFocus = false;
		if (focusModes != null) {
			// Continuous picture focus is preferred because it needs no re-arming; only the AUTO
			// fallback sets useAutoFocus.
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				useAutoFocus = true;
			}
		}

		// The torch starts on only when the stored front light preference is ON; any other value
		// leaves it off.
		boolean torch = FrontLightMode.readPref(PreferenceManager.getDefaultSharedPreferences(context)) == FrontLightMode.ON;
		setTorch(parameters, torch);

		camera.setParameters(parameters);
		// Read back after setParameters instead of being taken from bestSize, so
		// buildLuminanceSource uses the size the camera reports.
		previewSize = camera.getParameters().getPreviewSize();
	}

	synchronized boolean isOpen() {
		return camera != null;
	}

	synchronized void closeDriver() {
		if (camera != null) {
			// Stops the preview first, so the pending focus run and the one-shot callback are
			// cleared before the camera is released.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
			focus();
		}
	}

	synchronized void stopPreview() {
		if (camera != null && previewing) {
			// Drops the focus run posted by onAutoFocus, so the focus loop ends together with the
			// preview.
			autoFocusHandler.removeCallbacks(autoFocusRunnable);
			if (useAutoFocus) {
				camera.cancelAutoFocus();
			}
			// Clears a requested frame callback, so no frame is delivered after the preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Switches the torch on or off, where the camera has one.
	 */
	synchronized void setTorch(boolean newSetting) {
		// Without an open camera the call does nothing; openDriver later sets the torch from the
		// preference.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			setTorch(parameters, newSetting);
			camera.setParameters(parameters);
		}
	}

	/**
	 * The next preview frame is handed to the callback, as NV21 data of the preview size.
	 */
	synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
		if (camera != null && previewing) {
			// Does nothing before startPreview or after stopPreview. The callback fires only once,
			// so each further frame must be requested again.
			camera.setOneShotPreviewCallback(callback);
		}
	}

	/**
	 * Wraps a preview frame for decoding: its luminance plane is the first width * height bytes.
	 */
	synchronized PlanarYUVLuminanceSource buildLuminanceSource(byte[] data) {
		// Requires openDriver to have run, because previewSize is null before that. The crop
		// covers the whole frame: left 0, top 0, full width and height, not mirrored. For a 1280 x
		// 720 preview, the first 921600 bytes of the data are read as luminance.
		return new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0,
				previewSize.width, previewSize.height, false);
	}

	private void setTorch(Camera.Parameters parameters, boolean on) {
		List<String> flashModes = parameters.getSupportedFlashModes();
		String flashMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		// Skips the flash mode when the camera lists no flash modes or lacks this one, but still
		// passes the setting on to the exposure helper.
		if (flashModes != null && flashModes.contains(flashMode)) {
			parameters.setFlashMode(flashMode);
		}
		exposureInterface.setExposure(parameters, on);
	}

	private synchronized void focus() {
		// Called from startPreview and from the handler. It does nothing in continuous focus mode,
		// after stopPreview or after closeDriver, and that ends the loop.
		if (camera != null && previewing && useAutoFocus) {
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * The supported preview size whose number of pixels comes closest to the screen's, or null
	 * if the camera names no sizes.
	 */
	private Camera.Size findBestPreviewSize(Camera.Parameters parameters) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Multiplied as long so that the pixel count of a large screen cannot overflow int.
		long screenPixels = (long) metrics.widthPixels * metrics.heightPixels;

		Camera.Size bestSize = null;
		long bestDifference = Long.MAX_VALUE;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Compares pixel counts, not aspect ratios. On a 1080 x 1920 screen (2073600
				// pixels), 1920 x 1080 wins with a difference of 0 over 1280 x 720, whose
				// difference is 1152000.
				long difference = Math.abs((long) size.width * size.height - screenPixels);
				// Strict less-than keeps the first of equally close sizes, in the camera's list
				// order.
				if (difference < bestDifference) {
					bestDifference = difference;
					bestSize = size;
				}
			}
		}
		return bestSize;
	}
}
