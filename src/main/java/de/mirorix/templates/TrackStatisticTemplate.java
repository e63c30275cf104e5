/*
 * Fills an HTML template with the statistics of a recorded GPX track (title, times, distance,
 * speeds, altitudes) and later adds an elevation profile image to the rendered page. assignData
 * stores the track in mTrack, and onPageFinished reads that field, so the image is only requested
 * for a page whose data was assigned first. The image is produced by an AsyncTask off the UI
 * thread and then set as the source of the page's elevationProfileImage element through
 * JavaScript.
 */
package de.mirorix.templates;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.UnitUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

public class TrackStatisticTemplate extends TemplateBase<DetailedTourOrPoi> {

	private GPXTrack mTrack;
	/**
	 * When false, assignData never parses the elevationProfile block, but onPageFinished still
	 * starts the image loader.
	 */
	private boolean mParseElevationProfile = true;

	public TrackStatisticTemplate(Context context) {
		super(context);
	}

	@Override
	protected boolean shouldUpdateContent(DetailedTourOrPoi newData) {
		// Only GPXTrack data is accepted, and assignData below casts to GPXTrack without any
		// check.
		return newData instanceof GPXTrack;
	}

	@Override
	protected String getTemplateFilename() {
		return "gpxTrackStatisticTemplate.html";
	}

	public void setParseElevationProfile(boolean parseElevationProfile) {
		mParseElevationProfile = parseElevationProfile;
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi data) {

		// Kept in a field so onPageFinished can hand the same track to the image loader once the
		// page has rendered.
		mTrack = (GPXTrack) data;
		// At most one fractional digit with no trailing zero, e.g. 12.34 becomes "12.3" and 5.0
		// becomes "5".
		DecimalFormat df = new DecimalFormat("#.#");

		// Titel
		String title = data.getTitle();
		// With a null title, no placeholder is assigned and no block is parsed.
		if (title != null) {
			// title block
			template.assign("title", title);
			String distance = data.getDistanceString();
			template.assign("distance", distance);
			template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
			template.assign("Allgemein", getString(R.string.Allgemein));
			template.assign("Zeit_insgesamt", getString(R.string.Zeit_insgesamt));
			template.assign("Zeit", getString(R.string.Zeit));
			template.assign("in_Bewegung", getString(R.string.in_Bewegung));
			template.assign("Strecke", getString(R.string.Strecke));
			template.assign("Gesamtgeschwindigkeit", getString(R.string.Gesamtgeschwindigkeit));
			template.assign("Geschwindigkeit", getString(R.string.Geschwindigkeit));
			template.assign("Zeit_pro_Strecke", getString(R.string.Zeit_pro_Strecke));
			template.assign("Strecke_pro_Zeit", getString(R.string.Strecke_pro_Zeit));

			template.assign("max", getString(R.string.max_));

			// The GPS timestamp is scaled by 1000 to get milliseconds for Date, e.g. 1.5 becomes
			// 1500; a result of 0 leaves lastModifiedBlock unparsed.
			final long timestamp = (long) (mTrack.getGpsTimestamp() * 1000.f);
			if (timestamp != 0l) {
				SimpleDateFormat dFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
				template.assign("lastModified", dFormat.format(new Date(timestamp)));
				template.assign("Letzte_Aenderung", getString(R.string.Letzte_Aenderung));
				template.parse("lastModifiedBlock");
			}

			// Splits seconds into hours, minutes and seconds without zero padding, e.g. 3725 gives
			// 1, 2 and 5, shown as "1 : 2 : 5".
			int h, m, s;
			int timeInSeconds = this.mTrack.getRecordingTime();
			s = timeInSeconds % 60;
			m = (timeInSeconds / 60) % 60;
			h = timeInSeconds / 3600;
			String time = String.format("%d : %d : %d", h, m, s);
			template.assign("time", time);
			timeInSeconds = this.mTrack.getMovementTime();
			s = timeInSeconds % 60;
			m = (timeInSeconds / 60) % 60;
			h = timeInSeconds / 3600;
			String timeOnMove = String.format("%d : %d : %d", h, m, s);
			template.assign("timeOnMove", timeOnMove);
			String l = UnitUtils.getLengthValue(data.getLength()).getValueWithUnit();
			template.assign("length", l);
			template.assign("speed", df.format(this.mTrack.getTotalAverageSpeed()));
			template.assign("timePerLength", df.format((1.0 / this.mTrack.getTotalAverageSpeed()) * 60.0));
			template.assign("lengthPerTime", df.format(this.mTrack.getTotalAverageSpeed() / 60.0));
			template.assign("speedOnMove", df.format(this.mTrack.getAverageSpeed()));
			template.assign("timePerLengthOnMove", df.format((1.0 / this.mTrack.getAverageSpeed()) * 60.0));
			template.assign("lengthPerTimeOnMove", df.format(this.mTrack.getAverageSpeed() / 60.0));
			template.assign("maxSpeed", df.format(this.mTrack.getMaxSpeed()));

			template.assign("Hoehe", getString(R.string.Hoehe));
			template.assign("Min_Hoehe", getString(R.string.Min_Hoehe));
			template.assign("Max_Hoehe", getString(R.string.Max_Hoehe));
			template.assign("Aufstieg", getString(R.string.Aufstieg));
			template.assign("Abstieg", getString(R.string.Abstieg));
			// The cast truncates toward zero, so 812.9 is shown as 812.
			template.assign("minHeight", Integer.toString((int) mTrack.getMinAltitude()));
			template.assign("maxHeight", Integer.toString((int) mTrack.getMaxAltitude()));
			template.assign("ascent", Integer.toString(mTrack.getAscent()));
			template.assign("descent", Integer.toString(mTrack.getDescent()));
			// The profile block is added only when enabled and the track has geometry to draw.
			if (mParseElevationProfile && data.hasGeometry()) {
				template.parse("elevationProfile");
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Stays null until assignData has run, and then no loader is started.
		if (mTrack != null) {
			// generate the elevation profile image (if possible) in a separate thread to prevent ui blocking
			ElevationProfileImageLoader imageLoader = new ElevationProfileImageLoader(view, mTrack);
			imageLoader.load();
		}
	}

	/**
	 * Generate the elevation profile image (if possible) / insert it into the html page.
	 */
	protected static class ElevationProfileImageLoader extends AsyncTask<Void, Void, String> {

		private WebView mWebView;
		private DetailedTourOrPoi mTour;

		public ElevationProfileImageLoader(WebView webView, DetailedTourOrPoi tour) {
			mWebView = webView;
			mTour = tour;
		}

		@Override
		protected String doInBackground(Void... voids) {
			// generate elevation profile image
			File tracksDir = MyApplication.getTracksDirectory();
			File cacheDir = new File(tracksDir, ".cache");
			// Tracks whose type is not gpxtrack get their profile stored under the .cache
			// subfolder instead of the tracks directory.
			if (!mTour.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
				tracksDir = cacheDir; // folder to cache elevation profile for temporary tracks
			}
			File targetFile = new File(tracksDir, mTour.generateFilename().concat(".tour"));
			// mkdirs creates the ".tour" path itself as a directory, plus any missing parents.
			if(!targetFile.exists()){
				targetFile.mkdirs();
			}
			// The returned string becomes the image source in onPostExecute; null means nothing is
			// injected.
			return GPXUtils.generateAndStoreElevationProfileImage(targetFile, mTour);
		}


		@Override
		protected void onPostExecute(String url) {
			// Set the image source of the DOM element (elevationProfileImage) if
			// the webview is still visible
			if (url != null && mWebView != null && mWebView.isShown()) {
				final String js = "document.getElementById('elevationProfileImage').src='" + url + "';";
				try {
					// evaluateJavascript exists from KitKat on; older versions run the same script
					// through a javascript: URL.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						mWebView.evaluateJavascript(js, null);
					} else {
						mWebView.loadUrl("javascript:" + js);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(getClass(), "Error executing js");
				}
			}
		}

		public void load() {
			// From Honeycomb on, the thread pool executor lets this task run alongside other
			// AsyncTasks instead of queuing on the serial default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				execute();
			}
		}
	}

}
