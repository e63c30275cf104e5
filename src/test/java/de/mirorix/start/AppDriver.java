/*
 * Drives the app inside Robolectric step by step, as a user would, and keeps its own back stack of
 * activity controllers in mStack. Every step ends in settle(), which runs the main looper and
 * waits for AsyncTasks. It then follows the activities the front one started or finished: own
 * screens are pushed and popped, other apps' intents go to externalIntents. Finders walk the view
 * tree breadth-first; texts(), tap() and find() share that walk. For parts Robolectric only
 * records, the driver plays the system: ServiceHost swaps its own collections into Robolectric's
 * instrumentation so services are created, started, bound and destroyed; completeDownloads,
 * loadWebPages and playMediaFiles fetch or read what the app asked for. start() must come first,
 * since prepare() sets up network, camera and sensors before the first activity is created.
 */
package de.mirorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.objects.TourOrPoi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app in Robolectric as a user would: starts the launcher activity, follows the activities
 * it starts, and applies steps (tap a text, type, back, GPS fix, sensor values).
 */
public class AppDriver {

	/**
	 * Screens of this app, bottom to top; the last entry is the one in front, and current() reads
	 * it.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	/** Intents that leave the app (dial, market, mail...), in the order they were started. */
	public final List<Intent> externalIntents = new ArrayList<>();

	/** Starts the activity that the manifest names as launcher. */
	public AppDriver start() {
		// Network, camera and sensors must be in place before the first activity's onCreate reads
		// them.
		prepare();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// When the package manager names no launch intent, a MAIN/LAUNCHER intent limited to this
		// package is built and resolved in launch().
		if (launch == null) {
			launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		}
		launch(launch);
		// Runs whatever the first screen posted or started, for example a splash screen that
		// starts the menu.
		settle();
		return this;
	}

	/** Starts one screen from the intent its caller builds. */
	public AppDriver start(Intent intent) {
		prepare();
		launch(intent);
		settle();
		return this;
	}

	/**
	 * Static, so within one test the server is reset only on the first start; a second start(), as
	 * PdfRequestTest does, keeps the server's state.
	 */
	private static boolean sServerReset;

	/** The content API stand-in answers, and the device is on Wi-Fi. */
	private static void prepare() {
		contentapi.ContentApiServer.start();
		// each test is a fresh app process (its own sandbox, so its own statics), on a server that nobody used yet
		if (!sServerReset) {
			sServerReset = true;
			contentapi.ContentApiServer.reset();
		}
		// as on Android, URL.getContent() gives the response's stream (the JDK would decode images)
		try {
			// The factory answers every MIME type with the raw stream.
			URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test in this JVM
		}
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, registered both under its type and as the active one; tests
		// that go offline clear the active one.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// a back camera, turned like the usual ones, with its view angles
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// The parameters are set through an opened camera, which is released at once so it is free
		// when the app opens it.
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		camera.setParameters(parameters);
		camera.release();
		// the sensors of a phone, fed by sensor()
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION,
				Sensor.TYPE_PRESSURE }) {
			// Only missing sensors are added, so repeated prepare() calls don't register a second
			// sensor of a type.
			if (sensors.getDefaultSensor(type) == null) {
				shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
			}
		}
	}

	/**
	 * Null once the last screen has finished.
	 */
	public Activity current() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			// the window in front has the focus, as the window manager gives it
			mStack.add(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the main looper run, then follows started and finished activities until nothing changes. */
	public void settle() {
		// Two bounds: at most 50 rounds of activity changes, and 20 s of wall clock for waits;
		// waiting rounds are given back (round--), so only the deadline ends a wait.
		long deadline = System.currentTimeMillis() + 20000;
		for (int round = 0; round < 50; round++) {
			// Runs every task posted to the main looper that is due now on its clock.
			shadowOf(Looper.getMainLooper()).idle();
			// background work (AsyncTasks) finishes first, as a user waiting for the screen sees it
			if (backgroundBusy() && System.currentTimeMillis() < deadline) {
				sleep(10);
				round--;
				continue;
			}
			Activity activity = current();
			if (activity == null) {
				return;
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			// The front screen finished without starting another: it is destroyed and the one
			// below is restarted, resumed and focused, as when a user returns to it.
			if (next == null && activity.isFinishing()) {
				ActivityController<? extends Activity> finished = mStack.remove(mStack.size() - 1);
				finished.pause().stop().destroy();
				if (current() != null) {
					mStack.get(mStack.size() - 1).restart().resume().windowFocusChanged(true);
				}
				continue;
			}
			// Nothing started and nothing finishing: done, unless the looper got new messages
			// during the checks.
			if (next == null) {
				// a task that ended after the looper ran has posted its result: run it first
				if (!shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
					round--;
					continue;
				}
				return;
			}
			// Only this package's screens are pushed; a screen that finishes as it starts its
			// successor is taken off the stack, so the new one replaces it.
			if (next.getComponent() != null && next.getComponent().getPackageName()
					.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				if (!activity.isFinishing()) {
					mStack.get(mStack.size() - 1).windowFocusChanged(false).pause().stop();
				} else {
					mStack.remove(mStack.size() - 1);
				}
				launch(next);
			} else {
				// An intent for another app is only recorded, and the loop goes on to read the
				// next started activity.
				externalIntents.add(next);
			}
		}
	}

	/** Whether an AsyncTask is queued or running (a worker just started counts as running). */
	private static boolean backgroundBusy() {
		// The pool's counts miss a worker that has just taken a task, so a thread named as an
		// AsyncTask worker that is RUNNABLE or BLOCKED also counts as busy, while idle workers
		// wait in WAITING.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
			return true;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Thread.State state = thread.getState();
			if (thread.getName().startsWith("AsyncTask #")
					&& (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so the caller can still see
			// it.
			Thread.currentThread().interrupt();
		}
	}

	/** Lets the dialogs of the start come up (the update check's, the welcome) and closes them. */
	public void closeStartDialogs() {
		// 2000 ms of looper time lets delayed dialogs appear; back() then dismisses them from the
		// top until none shows.
		waitMillis(2000);
		while (dialog() != null) {
			back();
		}
	}

	/** Waits the given time on the main looper's clock. */
	public void waitMillis(long millis) {
		// Moves the looper's clock forward and runs the tasks that fall due, for instance delayed
		// posts; settle() then follows any screen changes they caused.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	/** The dialog showing on top, if any. */
	public Dialog dialog() {
		// Robolectric keeps every dialog that was shown, dismissed ones included, in the order
		// shown; the newest one still showing is on top.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The view hierarchy a user sees now: the showing dialog, else the current activity. */
	public View screen() {
		Dialog dialog = dialog();
		if (dialog != null) {
			return dialog.getWindow().getDecorView();
		}
		if (current() == null) {
			throw new IllegalStateException("The app has closed");
		}
		return current().getWindow().getDecorView();
	}

	/**
	 * Taps the first visible view showing this text (a list row is clicked through its list), else
	 * the web view whose page shows it as a line.
	 */
	public void tap(String text) {
		// Tries every 100 ms (awaitContent) for up to LOAD_TIMEOUT, because lists and pages load
		// in the background; the order of searches decides which match wins.
		for (long deadline = System.currentTimeMillis() + LOAD_TIMEOUT;; awaitContent()) {
			// the screen's content first, then its action bar
			View content = screen().findViewById(android.R.id.content);
			View view = content != null ? find(content, text) : null;
			if (view == null) {
				// Then the whole window, which holds the action bar and the dialog frames.
				view = find(screen(), text);
			}
			if (view != null) {
				click(view);
				break;
			} else if (clickListRow(screen(), text)) {
				break;
			} else if (webPageText().contains(text)) {
				// a finger on the page that shows the text
				touch(shownWebView());
				break;
			} else if (System.currentTimeMillis() > deadline) {
				// The message carries describe(), the screen's class and texts, so a failed tap
				// shows what was there instead.
				throw new IllegalArgumentException("No view shows \"" + text + "\" on " + describe());
			}
		}
		settle();
	}

	/** Waits, as a user does, until the screen shows the text (or gives up); returns the screen's texts. */
	public List<String> waitFor(String text) {
		// On timeout it returns the texts anyway and leaves the check to the caller.
		for (long deadline = System.currentTimeMillis() + LOAD_TIMEOUT; !texts().contains(text)
				&& System.currentTimeMillis() < deadline;) {
			awaitContent();
		}
		return texts();
	}

	/** How long a user waits for content that is still loading. */
	private static final long LOAD_TIMEOUT = 30000;

	private void awaitContent() {
		sleep(100);
		settle();
	}

	/** Clicks a list row that is scrolled out of sight, as a user would after scrolling to it. */
	private boolean clickListRow(View root, String text) {
		for (View v : all(root)) {
			if (v instanceof AdapterView && v.isShown()) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int position = 0; position < list.getCount(); position++) {
					View row = list.getAdapter().getView(position, null, list);
					// The first row holding the text is clicked, through the list, so its item
					// click listener hears position and id.
					if (find(row, text, false) != null) {
						list.performItemClick(row, position, list.getItemIdAtPosition(position));
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks up from the view: a view in a list row is clicked through the list's item click;
	 * otherwise the nearest clickable ancestor or one with a listener is clicked; failing both,
	 * the view itself.
	 */
	private void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable() || v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
		}
		view.performClick();
	}

	/** A finger's tap on the view: down, then up at the same point. */
	private void touch(View view) {
		// Both events carry the same time and point (1, 1) in the view's own coordinates.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Types text into the edit field whose hint or current text is the given label (or the first one). */
	public void type(String label, String text) {
		field(label).setText(text);
		settle();
	}

	/** The shown edit field whose hint or text is the label (or the first one, for an empty label). */
	private EditText field(String label) {
		for (View v : all(screen())) {
			if (v instanceof EditText && v.isShown()) {
				EditText e = (EditText) v;
				// An empty label takes the first shown field; a missing hint compares as the text
				// "null".
				if (label.isEmpty() || label.equals(String.valueOf(e.getHint())) || label.equals(e.getText().toString())) {
					return e;
				}
			}
		}
		throw new IllegalArgumentException("No field \"" + label + "\" on " + describe());
	}

	public void back() {
		// Dismiss, not cancel: a dialog's cancel listener doesn't hear it (cancelDialog does
		// that).
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.dismiss();
		} else {
			current().onBackPressed();
		}
		settle();
	}

	/** Feeds a GPS fix to the location manager. */
	public void gps(double lat, double lon, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		// 5 m accuracy; the fix time comes from the wall clock, the elapsed time from the
		// SystemClock Robolectric keeps.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the fix is sent, so listeners registered for GPS receive
		// it.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
		settle();
	}

	/** Feeds values of one sensor type to every listener registered for it. */
	public void sensor(int type, float... values) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added when missing, so a type prepare() didn't register still reaches its
		// listeners.
		Sensor sensor = manager.getDefaultSensor(type);
		if (sensor == null) {
			sensor = ShadowSensor.newInstance(type);
			shadowOf(manager).addSensor(sensor);
		}
		ShadowSensorManager shadow = shadowOf(manager);
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
				.setTimestamp(System.nanoTime()).build(), sensor);
		settle();
	}

	/** The texts a user sees now, in layout order. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		View screen = screen();
		Dialog dialog = dialog();
		// An AlertDialog's list items come first, as their adapter's items; its list views are
		// then skipped below so the items aren't read twice.
		if (dialog instanceof AlertDialog) {
			ListView items = ((AlertDialog) dialog).getListView();
			if (items != null && items.getAdapter() != null) {
				for (int i = 0; i < items.getAdapter().getCount(); i++) {
					texts.add(String.valueOf(items.getAdapter().getItem(i)));
				}
			}
		}
		// Then every shown text in the screen's tree, then the rows of shown lists built from
		// their adapters, so rows scrolled out of sight count too; addTexts keeps each text once.
		addTexts(screen, texts, true);
		for (View v : all(screen)) {
			if (v instanceof AdapterView && v.isShown() && !(dialog instanceof AlertDialog)) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int position = 0; position < list.getCount(); position++) {
					addTexts(list.getAdapter().getView(position, null, list), texts, false);
				}
			}
		}
		return texts;
	}

	/**
	 * Breadth-first, so texts come in tree order; empty texts are skipped and a text already
	 * listed isn't added again.
	 */
	private static void addTexts(View root, List<String> texts, boolean shownOnly) {
		for (View v : all(root)) {
			if (v instanceof TextView && (!shownOnly || v.isShown())) {
				CharSequence text = ((TextView) v).getText();
				if (text != null && text.length() > 0 && !texts.contains(text.toString())) {
					texts.add(text.toString());
				}
			}
		}
	}

	public String describe() {
		Activity activity = current();
		Dialog dialog = dialog();
		// For example "SomeActivity + AlertDialog [OK, Abbrechen]", or "-" with no activity left.
		return (activity == null ? "-" : activity.getClass().getSimpleName())
				+ (dialog != null ? " + " + dialog.getClass().getSimpleName() : "") + " " + texts();
	}

	/** Writes a PNG of what the screen shows now. */
	public void screenshot(File file) throws IOException {
		View view = screen();
		// A view that was never laid out has zero size, so 480 × 800 is drawn instead.
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private View find(View root, String text) {
		return find(root, text, true);
	}

	/**
	 * A TextView matches by its text; any view, such as an image button, matches by its content
	 * description. The breadth-first walk makes the shallowest match win.
	 */
	private View find(View root, String text, boolean shownOnly) {
		for (View v : all(root)) {
			boolean shown = !shownOnly || v.isShown();
			if (v instanceof TextView && shown && text.equals(String.valueOf(((TextView) v).getText()))) {
				return v;
			}
			if (shown && text.equals(String.valueOf(v.getContentDescription()))) {
				return v;
			}
		}
		return null;
	}

	/** The titles of the tours and POIs that the lists on the screen hold, in the lists' order. */
	public List<String> listTitles() {
		List<String> titles = new ArrayList<>();
		for (View v : all(screen())) {
			if (v instanceof ListView && v.isShown()) {
				ListView list = (ListView) v;
				for (int i = 0; i < list.getCount(); i++) {
					if (list.getItemAtPosition(i) instanceof TourOrPoi) {
						titles.add(((TourOrPoi) list.getItemAtPosition(i)).getTitle());
					}
				}
			}
		}
		return titles;
	}

	/**
	 * Breadth-first: the list grows while it is read, so each group's children are appended and
	 * visited later; the root is the first entry.
	 */
	private static List<View> all(View root) {
		List<View> views = new ArrayList<>();
		views.add(root);
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) views.get(i);
				for (int c = 0; c < group.getChildCount(); c++) {
					views.add(group.getChildAt(c));
				}
			}
		}
		return views;
	}

	/**
	 * From now on runs the app's own services as Android does (Robolectric only records the calls):
	 * startService creates the service if it isn't running (onCreate) and hands it the intent
	 * (onStartCommand, on the main looper); bindService connects to the running service, created if
	 * need be, with the binder its onBind gives; a service that stopped itself, or was only bound,
	 * is destroyed (onDestroy) once no connection is bound to it; unbindService calls no
	 * onServiceDisconnected. Returns the services running now, by class name, for a test to look at.
	 */
	public java.util.Map<String, android.app.Service> hostServices() {
		// Created once; later calls only report the services now running.
		if (mServiceHost == null) {
			mServiceHost = new ServiceHost();
		}
		java.util.Map<String, android.app.Service> running = new java.util.HashMap<>();
		for (ServiceHost.Hosted hosted : mServiceHost.running.values()) {
			running.put(hosted.service.getClass().getName(), hosted.service);
		}
		return running;
	}

	/** The device's external storage (a temp folder here) is mounted, as on a phone with its card in. */
	public void mountExternalStorage() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Lets time pass on the wall clock as well as on the main looper's: the app reads
	 * System.currentTimeMillis() (GPS fix intervals, recording times), which the looper's clock
	 * doesn't move.
	 */
	public void waitRealMillis(long millis) {
		// Both clocks move by the same span: first the wall clock by sleeping, then the looper's
		// clock.
		sleep(millis);
		waitMillis(millis);
	}

	/**
	 * Waits, on the wall clock as well as on the main looper's (the app posts from its own threads),
	 * until the condition holds, at most the given time; whether it holds.
	 */
	public boolean await(java.util.function.BooleanSupplier condition, long millis) {
		// A condition that already holds returns true at once; otherwise it is checked after every
		// 50 ms step, so the total can pass the limit by one step.
		for (long deadline = System.currentTimeMillis() + millis; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			waitRealMillis(50);
		}
		return true;
	}

	/**
	 * Null until hostServices() is called; before that, Robolectric's service handling is left as
	 * it is.
	 */
	private ServiceHost mServiceHost;

	/** Hooks into Robolectric's records of started and bound services (their lists and map). */
	private static final class ServiceHost {

		/**
		 * One running service: its instance, the binder from its single onBind, whether it was
		 * started, the last start id, and the connections bound to it.
		 */
		static final class Hosted {
			android.app.Service service;
			android.os.IBinder binder;
			boolean started;
			int startId;
			final List<android.content.ServiceConnection> connections = new ArrayList<>();
		}

		@SuppressWarnings("unchecked")
		private static final Class<Object> WRAPPER = (Class<Object>) org.robolectric.util.ReflectionHelpers
				.loadClass(ServiceHost.class.getClassLoader(), "org.robolectric.shadows.ShadowInstrumentation$ServiceConnectionDataWrapper");

		final java.util.Map<ComponentName, Hosted> running = new java.util.HashMap<>();
		private final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
		/**
		 * A bind passes through the three collections in turn, so state links the calls: binding
		 * holds the connection just added until getOrDefault attaches it, and bindInProgress marks
		 * the startedServices add that follows as part of the bind.
		 */
		private android.content.ServiceConnection binding;
		private boolean bindInProgress;

		@SuppressWarnings("unchecked")
		ServiceHost() {
			shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
			Object instrumentation = org.robolectric.shadow.api.Shadow
					.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
			// bindService: bound.add(connection), data.getOrDefault(intent), started.add(intent)
			List<android.content.ServiceConnection> bound = new ArrayList<android.content.ServiceConnection>(
					(List<android.content.ServiceConnection>) field(instrumentation, "boundServiceConnections")) {
				@Override
				public boolean add(android.content.ServiceConnection connection) {
					binding = connection;
					return super.add(connection);
				}

				@Override
				public boolean remove(Object connection) {
					boolean removed = super.remove(connection);
					if (removed) {
						// Only a connection that was really bound triggers unbinding.
						unbound((android.content.ServiceConnection) connection);
					}
					return removed;
				}
			};
			List<Intent.FilterComparison> started = new ArrayList<Intent.FilterComparison>(
					(List<Intent.FilterComparison>) field(instrumentation, "startedServices")) {
				@Override
				public boolean add(Intent.FilterComparison intent) {
					// The add that a bind makes is not a startService: only the flag is cleared.
					if (bindInProgress) {
						bindInProgress = false;
					} else {
						started(intent.getIntent());
					}
					return super.add(intent);
				}
			};
			java.util.Map<Intent.FilterComparison, Object> data = new java.util.HashMap<Intent.FilterComparison, Object>(
					(java.util.Map<Intent.FilterComparison, Object>) field(instrumentation, "serviceConnectionDataForIntent")) {
				@Override
				public Object getOrDefault(Object key, Object defaultValue) {
					Intent intent = ((Intent.FilterComparison) key).getIntent();
					ComponentName name = ownService(intent);
					// A service of another package, or one a test registered data for, keeps
					// Robolectric's own answer.
					if (name == null || containsKey(key)) {
						return super.getOrDefault(key, defaultValue);
					}
					bindInProgress = true;
					Hosted hosted = running(name, intent);
					if (binding != null) {
						hosted.connections.add(binding);
						binding = null;
					}
					return org.robolectric.util.ReflectionHelpers.callConstructor(WRAPPER,
							org.robolectric.util.ReflectionHelpers.ClassParameter.from(ComponentName.class, name),
							org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, hosted.binder));
				}
			};
			// From here on Robolectric records into these collections, which run the services.
			setField(instrumentation, "boundServiceConnections", bound);
			setField(instrumentation, "startedServices", started);
			setField(instrumentation, "serviceConnectionDataForIntent", data);
		}

		private void started(Intent intent) {
			ComponentName name = ownService(intent);
			if (name == null) {
				return;
			}
			final Hosted hosted = running(name, intent);
			hosted.started = true;
			// started again after stopSelf: it runs on
			org.robolectric.util.ReflectionHelpers.setField(shadowOf(hosted.service), "selfStopped", false);
			// Start ids count up per instance from 1: the first start gets 1, the next 2; a new
			// instance starts again at 1.
			final int startId = ++hosted.startId;
			// A copy of the intent is handed on, since onStartCommand runs later, on the next run
			// of the looper.
			final Intent command = new Intent(intent);
			main.post(() -> hosted.service.onStartCommand(command, 0, startId));
		}

		/** The running service, or a new one (onCreate, then its binder from onBind). */
		private Hosted running(ComponentName name, Intent intent) {
			Hosted hosted = running.get(name);
			// A service that stopped itself and has no connection is destroyed first, so the
			// request gets a fresh instance with onCreate again.
			if (hosted != null && hosted.connections.isEmpty() && shadowOf(hosted.service).isStoppedBySelf()) {
				destroy(name, hosted);
				hosted = null;
			}
			if (hosted == null) {
				hosted = new Hosted();
				try {
					@SuppressWarnings("unchecked")
					Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(name.getClassName());
					hosted.service = Robolectric.buildService(cls, intent).get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				hosted.service.onCreate();
				// onBind runs once per instance; later binds get the same binder.
				hosted.binder = hosted.service.onBind(intent);
				running.put(name, hosted);
			}
			return hosted;
		}

		private void unbound(android.content.ServiceConnection connection) {
			for (java.util.Map.Entry<ComponentName, Hosted> entry : new ArrayList<>(running.entrySet())) {
				Hosted hosted = entry.getValue();
				// A service is destroyed when its last connection goes and it was only bound, or
				// was started but has stopped itself.
				if (hosted.connections.remove(connection) && hosted.connections.isEmpty()
						&& (!hosted.started || shadowOf(hosted.service).isStoppedBySelf())) {
					destroy(entry.getKey(), hosted);
				}
			}
		}

		private void destroy(ComponentName name, final Hosted hosted) {
			// It leaves the running map at once, while onDestroy is posted and runs at the next
			// settle.
			running.remove(name);
			main.post(() -> hosted.service.onDestroy());
		}

		/** The app's service that the intent names, else null. */
		private static ComponentName ownService(Intent intent) {
			Context context = RuntimeEnvironment.getApplication();
			ComponentName name = intent.getComponent();
			if (name == null) {
				// An implicit intent is resolved through the package manager; when nothing
				// resolves, the request is left to Robolectric.
				android.content.pm.ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
				name = info == null || info.serviceInfo == null ? null
						: new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			return name != null && name.getPackageName().equals(context.getPackageName()) ? name : null;
		}

		private static Object field(Object owner, String name) {
			return org.robolectric.util.ReflectionHelpers.getField(owner, name);
		}

		private static void setField(Object owner, String name, Object value) {
			org.robolectric.util.ReflectionHelpers.setField(owner, name, value);
		}
	}

	/**
	 * Touches the screen at a point given in pixels of the window (a finger goes down there and up
	 * again), for what a screen draws itself rather than showing as a view with a text.
	 */
	public void touch(float x, float y) {
		View screen = screen();
		long now = android.os.SystemClock.uptimeMillis();
		// The root of the window in front receives the events, so a dialog's window when one
		// shows; the lift comes 100 ms after the press.
		android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
		android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, x, y, 0);
		screen.dispatchTouchEvent(down);
		screen.dispatchTouchEvent(up);
		// Both events are returned to MotionEvent's pool after dispatch.
		down.recycle();
		up.recycle();
		settle();
	}

	/** Presses and holds a list row showing this text. */
	public void longTap(String text) {
		// Retries every 100 ms until LOAD_TIMEOUT, since the list may still be loading; rows come
		// from the adapter, so rows out of sight count.
		for (long deadline = System.currentTimeMillis() + LOAD_TIMEOUT; System.currentTimeMillis() < deadline; awaitContent()) {
			for (View v : all(screen())) {
				if (v instanceof AdapterView && v.isShown()) {
					AdapterView<?> list = (AdapterView<?>) v;
					for (int position = 0; position < list.getCount(); position++) {
						View row = list.getAdapter().getView(position, null, list);
						if (find(row, text, false) != null) {
							// The list's long-click listener is called directly with the row, its
							// position and id.
							list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
							settle();
							return;
						}
					}
				}
			}
		}
		throw new IllegalArgumentException("No list row shows \"" + text + "\" on " + describe());
	}

	/**
	 * Makes the surfaces of the SurfaceViews on the current screen (behind a dialog too), as the
	 * window does once it shows them: their holders' callbacks hear surfaceCreated, then
	 * surfaceChanged with the view's size.
	 */
	public void createSurfaces() {
		// The activity's own window, not the dialog's, so surfaces behind a dialog are made too.
		for (View v : all(current().getWindow().getDecorView())) {
			if (v instanceof android.view.SurfaceView) {
				org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = ((org.robolectric.shadows.ShadowSurfaceView)
						org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
				// A copy of the callbacks, since a callback may add or remove callbacks while it
				// runs.
				for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
				}
				holder.emitSurfaceChanged(android.graphics.PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
			}
		}
		settle();
	}

	/**
	 * Chooses an item of the screen's options menu by its title, as a user does through the action
	 * bar, its overflow or a submenu such as "more" (only items the screen shows as visible).
	 */
	public void tapMenu(String title) {
		Activity activity = current();
		// The window's options panel is asked for without creating it, so a menu the screen never
		// prepared gives null and the tap fails.
		Object panel = org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.view.Window.FEATURE_OPTIONS_PANEL),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
		android.view.Menu menu = panel == null ? null : org.robolectric.util.ReflectionHelpers.getField(panel, "menu");
		android.view.MenuItem item = menu == null ? null : findMenuItem(menu, title);
		if (item == null) {
			throw new IllegalArgumentException("No menu item \"" + title + "\" on " + describe());
		}
		// The item is performed through the menu, as a click on it.
		menu.performIdentifierAction(item.getItemId(), 0);
		settle();
	}

	/**
	 * Depth-first through submenus; hidden items and their submenus are skipped.
	 */
	private static android.view.MenuItem findMenuItem(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			if (!item.isVisible()) {
				continue;
			}
			if (title.equals(String.valueOf(item.getTitle()))) {
				return item;
			}
			if (item.hasSubMenu()) {
				android.view.MenuItem inner = findMenuItem(item.getSubMenu(), title);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/**
	 * Acts as the camera app that the screen asked for a photo (ACTION_IMAGE_CAPTURE): writes a
	 * small picture to the file it was given and returns RESULT_OK to the screen that asked; if that
	 * screen then finishes with a result, it goes to the screen below.
	 */
	public void takePhoto() throws IOException {
		Intent capture = null;
		// The last capture request wins; it is removed, so another photo needs another request.
		for (Intent intent : externalIntents) {
			if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
				capture = intent;
			}
		}
		if (capture == null) {
			throw new IllegalStateException("No screen asked the camera for a photo on " + describe());
		}
		externalIntents.remove(capture);
		// The output extra must be a file Uri; its path is where the photo is written.
		android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A 64 × 48 picture of one colour, written as PNG.
		photo.eraseColor(0xFF4A7A3A);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera intent left the app and was never pushed, so the screen that asked is still
		// current and gets the result.
		shadowOf(current()).receiveResult(capture, Activity.RESULT_OK, null);
		handResultBack();
	}

	/**
	 * The screen of the app that just finished with a result (setResult, finish) hands it to the
	 * screen below, which started it for a result (its onActivityResult), as Android does.
	 */
	public void handResultBack() {
		Activity finished = current();
		// While the front screen has finished with a result and a screen lies below it, the result
		// is read before settle() pops the finished screen, then handed to the new front one; this
		// repeats when that screen also finishes.
		while (finished != null && finished.isFinishing() && mStack.size() > 1) {
			Intent started = finished.getIntent();
			int code = shadowOf(finished).getResultCode();
			Intent data = shadowOf(finished).getResultIntent();
			settle();
			finished = current();
			shadowOf(finished).receiveResult(started, code, data);
		}
		settle();
	}

	/**
	 * Acts as the browser engine of the web views on the screen (Robolectric's loads nothing): each
	 * web view that was given a page (loadUrl) and hasn't loaded it yet fetches it; a redirect goes
	 * to its client's shouldOverrideUrlLoading, as Android's WebView does, and is followed unless the
	 * client takes it (a scheme other than http and https can't be followed); the client then hears
	 * onPageStarted and onPageFinished, or onReceivedError if the page can't be had.
	 */
	public void loadWebPages() {
		for (View v : all(screen())) {
			if (!(v instanceof android.webkit.WebView) || !v.isShown()) {
				continue;
			}
			final android.webkit.WebView web = (android.webkit.WebView) v;
			org.robolectric.shadows.ShadowWebView shadow = shadowOf(web);
			String url = shadow.getLastLoadedUrl();
			// A view is loaded once per URL: a page already loaded is skipped until loadUrl names
			// another one.
			if (url == null || url.equals(mLoadedPages.get(web))) {
				continue;
			}
			mLoadedPages.put(web, url);
			// Without a client of the app's own, a default client takes the events, so the page is
			// still followed.
			android.webkit.WebViewClient client = shadow.getWebViewClient() != null ? shadow.getWebViewClient()
					: new android.webkit.WebViewClient();
			try {
				for (int redirects = 0;; redirects++) {
					java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
					// Redirects are not followed by the connection, so each hop can be offered to
					// the client first.
					connection.setInstanceFollowRedirects(false);
					int status = connection.getResponseCode();
					String location = connection.getHeaderField("Location");
					connection.disconnect();
					// Up to 20 redirects are followed; a 3xx answer past that is handled as a
					// loaded page.
					if (status / 100 == 3 && location != null && redirects < 20) {
						// A relative Location such as "../done" is resolved against the current
						// URL.
						final String next = java.net.URI.create(url).resolve(location).toString();
						android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
							public android.net.Uri getUrl() {
								return android.net.Uri.parse(next);
							}

							public boolean isForMainFrame() {
								return true;
							}

							public boolean isRedirect() {
								return true;
							}

							public boolean hasGesture() {
								return false;
							}

							public String getMethod() {
								return "GET";
							}

							public java.util.Map<String, String> getRequestHeaders() {
								return new java.util.HashMap<>();
							}
						};
						// A client that takes the redirect gets no page events for it.
						if (client.shouldOverrideUrlLoading(web, request)) {
							break;
						}
						if (!next.startsWith("http://") && !next.startsWith("https://")) {
							client.onReceivedError(web, android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", next);
							break;
						}
						url = next;
						continue;
					}
					client.onPageStarted(web, url, null);
					client.onPageFinished(web, url);
					break;
				}
			} catch (IOException e) {
				// Any I/O failure on the way ends as a connect error for the URL reached so far.
				client.onReceivedError(web, android.webkit.WebViewClient.ERROR_CONNECT, String.valueOf(e.getMessage()), url);
			}
			settle();
		}
	}

	/**
	 * Weak keys, so views of closed screens don't stay held.
	 */
	private final java.util.Map<View, String> mLoadedPages = new java.util.WeakHashMap<>();

	/**
	 * Acts as the system's download service (Robolectric's only records the requests): fetches each
	 * download the app enqueued and that is still pending, with the request's headers, into the file
	 * it names, marks it successful (or failed, if the server doesn't answer 2xx) and announces it
	 * with ACTION_DOWNLOAD_COMPLETE, as Android does. Returns the files written.
	 */
	public List<File> completeDownloads() throws IOException {
		android.app.DownloadManager manager = (android.app.DownloadManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf(manager);
		List<File> written = new ArrayList<>();
		// Ids are tried from 0 up until as many requests are found as were recorded, skipping ids
		// with no request; finished ones are skipped, so a second call handles only new requests.
		for (long id = 0, found = 0; found < downloads.getRequestCount(); id++) {
			android.app.DownloadManager.Request request = downloads.getRequest(id);
			if (request == null) {
				continue;
			}
			found++;
			org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
			if (shadow.getStatus() == android.app.DownloadManager.STATUS_SUCCESSFUL
					|| shadow.getStatus() == android.app.DownloadManager.STATUS_FAILED) {
				continue;
			}
			java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(shadow.getUri().toString())
					.openConnection();
			// The request's own headers are sent with the fetch.
			for (android.util.Pair<String, String> header : shadow.getRequestHeaders()) {
				connection.addRequestProperty(header.first, header.second);
			}
			int status;
			try {
				status = connection.getResponseCode();
			} catch (IOException e) {
				// No answer at all counts as a failure.
				status = -1;
			}
			// Success needs a 2xx answer and a destination; without either the download is marked
			// failed and no file is written.
			if (status / 100 == 2 && shadow.getDestination() != null) {
				File file = new File(shadow.getDestination().getPath());
				file.getParentFile().mkdirs();
				try (java.io.InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
					// Total and received size are both set to the bytes written.
					long size = in.transferTo(out);
					shadow.setTotalSize(size);
					shadow.setBytesSoFar(size);
				}
				shadow.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
				written.add(file);
			} else {
				shadow.setStatus(android.app.DownloadManager.STATUS_FAILED);
			}
			connection.disconnect();
			// Both outcomes are announced with the download's id, as the system does; the app's
			// receiver reads the status.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		settle();
		return written;
	}

	/**
	 * Presses back on the dialog showing, as a user does: the dialog is cancelled, so its cancel
	 * listener hears it ({@link #back()} dismisses it without).
	 */
	public void cancelDialog() {
		Dialog dialog = dialog();
		if (dialog == null) {
			throw new IllegalStateException("No dialog shows on " + describe());
		}
		// Unlike back(), the cancel listener hears it.
		dialog.cancel();
		settle();
	}


	/**
	 * Presses the keyboard's enter (action) key in the edit field whose hint or text is the label
	 * (or the first one), as the keyboard sends it: a key down and a key up to the field.
	 */
	public void enter(String label) {
		EditText field = field(label);
		long now = android.os.SystemClock.uptimeMillis();
		// Both events carry the same time.
		field.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER, 0));
		field.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER, 0));
		settle();
	}

	/** Holds a finger on a point of the window (in pixels) for longer than a tap: a long press. */
	public void hold(float x, float y) {
		View screen = screen();
		long now = android.os.SystemClock.uptimeMillis();
		// The lift's time lies 100 ms past the long-press timeout.
		long up = now + android.view.ViewConfiguration.getLongPressTimeout() + 100;
		android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
		android.view.MotionEvent release = android.view.MotionEvent.obtain(now, up, android.view.MotionEvent.ACTION_UP, x, y, 0);
		screen.dispatchTouchEvent(down);
		screen.dispatchTouchEvent(release);
		down.recycle();
		release.recycle();
		settle();
	}

	/** Puts a finger down on one point of the window (in pixels), moves it to another in ten steps and lifts it there. */
	public void drag(float fromX, float fromY, float toX, float toY) {
		View screen = screen();
		long now = android.os.SystemClock.uptimeMillis();
		java.util.List<android.view.MotionEvent> events = new ArrayList<>();
		events.add(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// Ten moves every 50 ms at tenths of the way: from x 0 to 100 they go 10, 20, … 100; the
		// lift follows at 600 ms.
		for (int i = 1; i <= 10; i++) {
			events.add(android.view.MotionEvent.obtain(now, now + 50 * i, android.view.MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		}
		events.add(android.view.MotionEvent.obtain(now, now + 600, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
		for (android.view.MotionEvent event : events) {
			screen.dispatchTouchEvent(event);
			event.recycle();
		}
		settle();
	}

	/**
	 * The camera hands the screen a preview frame (NV21, of the preview size it was set to) that
	 * shows the QR code of the text, black on white in the middle; null shows no code. A scanner
	 * that asked for no frame sees none.
	 */
	public void showQrCode(String text) throws Exception {
		// The camera is read through the current screen's fields mCameraManager and camera.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(current(), "mCameraManager"), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame holds a luma byte per pixel and half as many chroma bytes: 640 × 480 gives
		// 307200 luma bytes and 460800 in all; luma 255 is white and chroma 128 neutral.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		if (text != null) {
			// A 200 × 200 code is centered, and each dark module sets its luma byte to 0.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			int left = (size.width - code.getWidth()) / 2;
			int top = (size.height - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[(top + y) * size.width + left + x] = 0;
					}
				}
			}
		}
		ShadowCamera shadow = Shadow.extract(camera);
		// Read before the frame is sent, since a one-shot callback is gone after it runs.
		boolean asked = ReflectionHelpers.getField(shadow, "previewCallback") != null;
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The pool's finished-task count before the frame; the wait below ends once it grows,
		// after 5 s, or at once if no callback asked.
		long decoded = pool.getCompletedTaskCount();
		shadow.invokePreviewCallback(frame);
		// a one-shot callback hears one frame only
		camera.setOneShotPreviewCallback(null);
		// the frame is decoded in the background (AppDriver.settle may miss a pool thread just woken)
		for (long deadline = System.currentTimeMillis() + 5000; asked && pool.getCompletedTaskCount() == decoded
				&& System.currentTimeMillis() < deadline;) {
			Thread.sleep(10);
		}
		settle();
	}

	/**
	 * Taps a choice (a view or list row showing this text) on a screen that the screen below started
	 * for a result, such as a chooser: the screen knows its caller (getCallingActivity), as Android
	 * tells it, and once it closes with its result, the screen below hears it (onActivityResult).
	 */
	public void tapChoice(String text) {
		Activity chooser = current();
		// The caller is the screen right below the front one.
		Activity caller = mStack.size() > 1 ? mStack.get(mStack.size() - 2).get() : null;
		if (caller == null) {
			throw new IllegalStateException("No screen below " + describe());
		}
		shadowOf(chooser).setCallingActivity(caller.getComponentName());
		tap(text);
		// The result goes back only when the chosen screen finished and its caller came to the
		// front again.
		if (chooser.isFinishing() && current() == caller) {
			shadowOf(caller).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
					shadowOf(chooser).getResultIntent());
			settle();
		}
	}

	/**
	 * Presses the action key of the on-screen keyboard (search, done, go: the field's imeOptions) in
	 * the edit field whose hint or text is the label (or the first one), as the keyboard sends it to
	 * the field's editor action listener.
	 */
	public void submit(String label) {
		EditText field = field(label);
		// The masked imeOptions give the field's action id, such as IME_ACTION_SEARCH.
		field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
		settle();
	}

	/**
	 * The page that the web view on the screen shows, as HTML: the data it was given last
	 * (loadData, loadDataWithBaseURL), or what its URL serves (an asset for file:///android_asset/,
	 * else the page fetched from its server); null if no web view shows a page.
	 */
	public String webPage() {
		android.webkit.WebView web = shownWebView();
		if (web == null) {
			return null;
		}
		org.robolectric.shadows.ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		try {
			// A URL counts only while it is still the web view's current page; then the page comes
			// from the assets or the server, and a read error gives null.
			if (url != null && url.equals(web.getUrl())) {
				if (url.startsWith("file:///android_asset/")) {
					try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets()
							.open(url.substring("file:///android_asset/".length()))) {
						return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
					}
				}
				try (java.io.InputStream in = new java.net.URL(url).openStream()) {
					return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				}
			}
		} catch (IOException e) {
			return null;
		}
		// loadDataWithBaseURL data wins over loadData data.
		if (shadow.getLastLoadDataWithBaseURL() != null) {
			return shadow.getLastLoadDataWithBaseURL().data;
		}
		return shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
	}

	/** The text that the page of the web view on the screen shows (no markup, styles or scripts), in lines. */
	public List<String> webPageText() {
		List<String> lines = new ArrayList<>();
		String html = webPage();
		if (html != null) {
			// Style and script blocks are dropped, a line break follows each block end tag, and
			// table cells end in a space, so "<tr><td>A</td><td>B</td></tr>" becomes the line "A
			// B".
			html = html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "").replaceAll("(?i)<(/p|/h\\d|/li|/tr|/div|hr|/summary)[^>]*>", "$0<br>").replaceAll("(?i)</t[hd]>", " ");
			for (String line : android.text.Html.fromHtml(html).toString().split("\n")) {
				// Image placeholders turn into spaces, whitespace runs collapse, and empty lines
				// are dropped.
				line = line.replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/**
	 * Taps the link of the page on the screen whose text (or image's alt text) is the given text, or
	 * whose address it is (a picture without alt text), as Android's WebView handles it: its
	 * client's shouldOverrideUrlLoading decides, and if the client doesn't take the link, the web
	 * view loads it.
	 */
	public void tapLink(String text) {
		android.webkit.WebView web = shownWebView();
		String html = webPage();
		String href = null;
		// Links are tried in page order; the first whose text, alt text or address matches is
		// taken, its address decoded from HTML entities ("&amp;" becomes "&").
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("(?is)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(html != null ? html : "");
		while (href == null && link.find()) {
			String inner = link.group(2);
			java.util.regex.Matcher alt = java.util.regex.Pattern.compile("(?i)alt=\"([^\"]*)\"").matcher(inner);
			if (text.equals(android.text.Html.fromHtml(inner).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim())
					|| (alt.find() && text.equals(android.text.Html.fromHtml(alt.group(1)).toString()))
					|| text.equals(android.text.Html.fromHtml(link.group(1)).toString())) {
				href = android.text.Html.fromHtml(link.group(1)).toString();
			}
		}
		if (href == null) {
			throw new IllegalArgumentException("No link \"" + text + "\" on the page of " + describe());
		}
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// With no client, or a client that declines, the web view loads the link itself.
		if (client == null || !client.shouldOverrideUrlLoading(web, href)) {
			web.loadUrl(href);
		}
		settle();
	}

	/**
	 * Acts as the browser engine for the pages given to the web views on the screen as data
	 * (loadData, loadDataWithBaseURL): once it has laid a page out, its client hears onPageStarted
	 * and onPageFinished, as Android's WebView tells it (scripts the page runs are not run here).
	 */
	public void renderWebPages() {
		for (View v : all(screen())) {
			if (!(v instanceof android.webkit.WebView) || !v.isShown()) {
				continue;
			}
			android.webkit.WebView web = (android.webkit.WebView) v;
			org.robolectric.shadows.ShadowWebView shadow = shadowOf(web);
			Object data = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL() : shadow.getLastLoadData();
			// Skipped when nothing was loaded as data, when the same data object was already
			// rendered, or when no client would hear it.
			if (data == null || data == mRenderedPages.get(web) || shadow.getWebViewClient() == null) {
				continue;
			}
			mRenderedPages.put(web, data);
			// A page given only as data has no URL, so the events carry "about:blank".
			String url = web.getUrl() != null ? web.getUrl() : "about:blank";
			shadow.getWebViewClient().onPageStarted(web, url, null);
			shadow.getWebViewClient().onPageFinished(web, url);
			settle();
		}
	}

	private final java.util.Map<View, Object> mRenderedPages = new java.util.WeakHashMap<>();

	/**
	 * The first shown web view in breadth-first order, or null.
	 */
	private android.webkit.WebView shownWebView() {
		for (View v : all(screen())) {
			if (v instanceof android.webkit.WebView && v.isShown()) {
				return (android.webkit.WebView) v;
			}
		}
		return null;
	}

	/**
	 * From now on the device's media player plays the sound files on its storage (Robolectric's only
	 * plays what a test registered): it takes a WAV file's length from the file's header; a file it
	 * can't read fails to open, as on a device.
	 */
	public void playMediaFiles() {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// what a test registered (addMediaInfo) stays as it is
			java.util.Map<?, org.robolectric.shadows.ShadowMediaPlayer.MediaInfo> map = ReflectionHelpers
					.getStaticField(org.robolectric.shadows.ShadowMediaPlayer.class, "mediaInfoMap");
			org.robolectric.shadows.ShadowMediaPlayer.MediaInfo registered = map.get(source);
			if (registered != null) {
				return registered;
			}
			// The file path is read from the data source's dataSource field.
			File file = new File(String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource")));
			try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file))) {
				byte[] header = new byte[44];
				in.readFully(header);
				java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
				// The canonical 44-byte WAV header: the byte rate at offset 28 and the data size
				// at 40, little-endian. A file that isn't RIFF/WAVE, or has no byte rate, gives
				// null and fails to open.
				if (!new String(header, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")
						|| !new String(header, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WAVE") || wav.getInt(28) <= 0) {
					return null;
				}
				// the length of the data chunk over the bytes per second
				return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
			} catch (IOException e) {
				return null;
			}
		});
	}

	/**
	 * The mounted card has room, as a real one has: the given free megabytes at the card's path
	 * (Robolectric's file systems report none).
	 */
	public void freeExternalStorage(int megabytes) {
		// Free megabytes become blocks of the StatFs block size (with 4096-byte blocks, 1024 MB is
		// 262144 blocks); the card reports twice that in total, with the given amount free and
		// available.
		int blocks = megabytes * (1024 * 1024 / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
	}

	/** Gives the rating bar on the screen the number of stars, as a tap on that star does. */
	public void rate(float stars) {
		// The first shown rating bar gets the value; the call fails when the screen has none.
		for (View v : all(screen())) {
			if (v instanceof android.widget.RatingBar && v.isShown()) {
				((android.widget.RatingBar) v).setRating(stars);
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("No rating bar on " + describe());
	}
}
