/*
 * Drives a scan loop. Once the surface exists, initCamera opens the camera, starts the preview and
 * the ambient light handling, and asks for one frame. onPreviewFrame hands each frame to a
 * DecodeTask on the thread pool, and the task's onPostExecute either asks for the next frame or
 * passes the decoded text to handleDecodedText. Only one frame is in flight at a time, because a
 * new frame is requested only after the previous decode has finished. onPause stops the loop and
 * releases the camera; onResume restarts it directly or waits for surfaceCreated.
 */
package de.mirorix.qrcode;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.utils.Log;

import java.io.IOException;

/**
 * The QR code scanner: shows the camera preview, decodes QR codes in the preview frames one after
 * the other and opens the screen that the app's navigation offers for the decoded URI. A code the
 * app cannot open is reported, and scanning goes on after the message.
 */
public class QRCodeActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/** Pause after a code that cannot be opened, as long as its message shows (Toast.LENGTH_LONG). */
	private static final long RESCAN_DELAY_MS = 3500L;

	private CameraManager mCameraManager;
	private AmbientLightManager mAmbientLightManager;
	private SurfaceView mSurfaceView;
	/**
	 * Tells onResume whether to open the camera at once or to wait for surfaceCreated.
	 */
	private boolean mHasSurface;

	/**
	 * Shared by all decode tasks; they run one at a time, because each frame is requested only
	 * after the previous decode ends.
	 */
	private final QRCodeReader mReader = new QRCodeReader();
	/**
	 * Created with the activity on the main thread, so the delayed rescan runs there.
	 */
	private final Handler mHandler = new Handler();

	/** Decoding runs in the thread pool, so the preview does not wait for it. */
	private final AsyncTaskExecInterface mTaskExec = new AsyncTaskExecInterface() {
		@Override
		public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	};

	private final Runnable mRequestFrame = new Runnable() {
		@Override
		public void run() {
			// Posted after a code that cannot be opened. It does nothing if the camera was closed
			// in the meantime, because requestPreviewFrame checks for an open camera with a
			// running preview.
			mCameraManager.requestPreviewFrame(QRCodeActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the camera's natural orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setActionBarTitle(R.string.qrcode_help_title);

		mSurfaceView = new SurfaceView(this);
		// The bare surface view is the whole layout; its holder reports surfaceCreated to this
		// activity once onResume has registered the callback.
		setContentView(mSurfaceView);

		mCameraManager = new CameraManager(this);
		mAmbientLightManager = new AmbientLightManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = mSurfaceView.getHolder();
		if (mHasSurface) {
			// the surface survived the pause, surfaceCreated is not called again
			initCamera(holder);
		} else {
			// Once registered, the callback gets surfaceCreated when the surface is ready, and
			// that opens the camera.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Cancels a pending rescan first, so it cannot request frames from the camera that is
		// closed below.
		mHandler.removeCallbacks(mRequestFrame);
		mAmbientLightManager.stop();
		// After this, isOpen is false, so a decode that is still running ends in onPostExecute
		// without requesting a frame or opening anything.
		mCameraManager.closeDriver();
		// While the surface exists, the callback stays registered so that surfaceDestroyed can
		// clear mHasSurface; otherwise it is removed here and added again in onResume.
		if (!mHasSurface) {
			mSurfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	// ================================================================================
	// SurfaceHolder.Callback
	// ================================================================================

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps a second callback for the same surface from opening the camera twice.
		if (!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera itself is closed in onPause, not here.
		mHasSurface = false;
	}

	// ================================================================================
	// Camera.PreviewCallback
	// ================================================================================

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Each frame gets a new task, because an AsyncTask instance can be executed only once.
		mTaskExec.execute(new DecodeTask(), data);
	}

	// ================================================================================
	// Private
	// ================================================================================

	private void initCamera(SurfaceHolder holder) {
		try {
			// The order matters: the preview must be running before requestPreviewFrame, which
			// does nothing otherwise, and the ambient light manager gets the opened camera.
			mCameraManager.openDriver(holder);
			mCameraManager.startPreview();
			mAmbientLightManager.start(mCameraManager);
			mCameraManager.requestPreviewFrame(this);
		} catch (IOException e) {
			onCameraFailed(e);
		} catch (RuntimeException e) {
			// Camera.open() throws this when the camera is in use or missing
			onCameraFailed(e);
		}
	}

	private void onCameraFailed(Exception e) {
		Log.e(getClass(), "Camera could not be opened: " + e);
		// Shown as a toast, after which the scanner closes, since it cannot scan without a camera.
		Toast.makeText(this, R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Opens the decoded URI; the scanner closes once the new screen starts.
	 */
	private void handleDecodedText(String uri) {
		Log.d(getClass(), "Decoded QR code: " + uri);
		Intent intent;
		try {
			// A null intent and a thrown RuntimeException both end in the message below.
			intent = NavigationItemsHelper.getIntentFromUri(this, uri, null);
		} catch (RuntimeException e) {
			// the code's text is not a valid URI of its kind, e.g. a menu URI with a bad number
			intent = null;
		}

		if (intent != null) {
			try {
				startActivity(intent);
				// Closes the scanner only after the start succeeded; onPause releases the camera
				// as the scanner goes.
				finish();
				return;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Reached when no intent was found or no activity takes it. Scanning stays stopped until
		// the delayed request, so the same code is not reported again at once.
		Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
		mHandler.postDelayed(mRequestFrame, RESCAN_DELAY_MS);
	}

	/**
	 * Looks for a QR code in one preview frame; without one, the next frame is requested.
	 */
	private class DecodeTask extends AsyncTask<byte[], Void, Result> {

		@Override
		protected Result doInBackground(byte[]... frames) {
			Result result = null;
			// Wraps the raw frame with the current preview size; HybridBinarizer turns its
			// luminance into black and white for the reader.
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(mCameraManager.buildLuminanceSource(frames[0])));
			try {
				result = mReader.decode(bitmap);
			} catch (ReaderException e) {
				// no QR code in this frame
			} finally {
				// Resets the reader after every attempt, found or not, so the next frame starts
				// from a fresh state.
				mReader.reset();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			// the scanner may have been paused meanwhile
			if (mCameraManager.isOpen()) {
				if (result == null) {
					// No code in this frame: asking for the next frame keeps the loop going.
					mCameraManager.requestPreviewFrame(QRCodeActivity.this);
				} else {
					// No further frame is requested here; the loop continues only through the
					// delayed rescan in handleDecodedText.
					handleDecodedText(result.getText());
				}
			}
		}
	}
}
