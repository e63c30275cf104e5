package de.mirorix.saveoffline;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Images;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This AsyncTask provides the functionality of saving TourOrPois offline.
 */
public class SaveContentsTask extends AsyncTask<TourOrPoi, Object, Integer> implements BlockingTileLoader.BlockingTileLoaderListener
{

	/**
	 * Phase codes carried as the first value of publishProgress. For the data and image phases the
	 * third value is the dialog row passed on to setLoadedBytes, so PROGRESS_LOADING_DATA and
	 * PROGRESS_LOADING_IMAGES are also reused as row numbers.
	 */
	private static final int PROGRESS_RESET = 0;
	private static final int PROGRESS_LOADING_DATA = 1;
	private static final int PROGRESS_LOADING_IMAGES = 2;
	private static final int PROGRESS_LOADING_TILES = 3;
	private static final int PROGRESS_LOADING_MMFILES = 4;

	private Context mContext;

	private OAApiV1 api;
	private SdcardHelper mSdcardHelper;
	private MapSaver mMapSaver;

	private ArrayList<TourOrPoi> elementsToLoad;
	private ArrayList<String> linkedPois;
	private ArrayList<ImageLoaderManager.ImageToLoad> imagesToLoad;
	private List<String> mMultimediaFilesToLoad;

	private ISaveOfflineListener mListener;

	private DownloadProgressDialog progressDialog;

	private boolean mMultimediaFailed;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context.
	 */
	public SaveContentsTask(Context context)
	{
		this.mContext = context;
		this.api = OAApiV1.instance(context);
		this.mSdcardHelper = SdcardHelper.instance();
		// The map saver collects coordinates from every loaded tour/POI and only fetches tiles
		// once all details and images are done.
		this.mMapSaver = new MapSaver(context, MapLayerContainer.instance(context).getLayersForContentSaving());

		this.elementsToLoad = new ArrayList<TourOrPoi>();
		this.linkedPois = new ArrayList<String>();
		this.imagesToLoad = new ArrayList<ImageLoaderManager.ImageToLoad>();
		this.mMultimediaFilesToLoad = new ArrayList<String>();
	}

	/**
	 * This method starts the task. It is necessary because the actual
	 * <code>execute(<...>)</code>-method accepts varargs, so we need to
	 * override the method.
	 * 
	 * @param list
	 *            a list of {@link TourOrPoi tour/POIs} to load.
	 */
	public void executeWrapped(TourOrPoi... list)
	{
		execute(list);
	}

	/**
	 * Sets the listener object.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void setListener(ISaveOfflineListener listener)
	{
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		// Created on the UI thread here; doInBackground later calls setBytesToLoad on it directly,
		// so it must exist before execution starts.
		progressDialog = new DownloadProgressDialog(mContext, "", true);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getAppContext().getString(R.string.Abbrechen),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
						// Only sets the cancelled flag; the loops in doInBackground poll
						// isCancelled() and stop at their next check.
						cancel(false);
					}
				});

		progressDialog.getPartOneTextView().setText(MyApplication.getAppContext().getString(R.string.Download_des_Inhalts));
		progressDialog.getPartTwoTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Bilder));
		progressDialog.getPartThreeTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Karte));

		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(TourOrPoi... list)
	{
		// The message string is handed to onPostExecute, which closes the dialog and reports it.
		if (!mSdcardHelper.isSdcardMounted() || !mMapSaver.hasDatabase())
		{
			return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
		}

		// Copy the parameters into the list of elements to load.
		for (int i = 0; i < list.length; ++i)
			elementsToLoad.add(list[i]);

		// Reached only when executeWrapped was called with no arguments.
		if (elementsToLoad.size() == 0)
			return R.string.Sie_haben_keine_Auswahl_getroffen_;

		// The space check is an estimate, not a measurement: 3 selected items need 3 × 80 KB = 240
		// KB free.
		long bytesToLoad = DETAILED_TOURORPOI_SIZE_IN_BYTES * elementsToLoad.size();
		if (mSdcardHelper.bytesAvailableOnSdCard() < bytesToLoad)
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
		// Called from the background thread, unlike the other dialog updates that go through
		// onProgressUpdate.
		progressDialog.setBytesToLoad(bytesToLoad);

		DetailedTourOrPoi result;
		for (int i = 0; i < elementsToLoad.size() && !isCancelled(); ++i)
		{
			TourOrPoi toLoad = elementsToLoad.get(i);
			// One failed item aborts the whole run; items already cached stay in storage but
			// nothing is marked as saved offline.
			if ((result = downloadDetailedTourOrPoi(toLoad)) == null)
				return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;

			// For the map, we add the coordinates of the detailed
			// tour/POI to a list.
			mMapSaver.addCoordinate(result.getLatitude(), result.getLongitude());
			// A few entities are specific for tours, but need to be extracted
			// out of the tour.
			addAdditionalDataOfTour(result);
			// The same applies for images.
			addImagesOfTour(result);
			// Also, audio/videos files have to be saved.
			if (AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide())
				addMultimediaFileOfTour(result);

			// The third value selects the dialog row, so the row argument differs between the
			// loops below.
			publishProgress(PROGRESS_LOADING_DATA, i + 1, PROGRESS_LOADING_IMAGES);
		}

		// Check that there's enough space for the linked POIs.
		bytesToLoad = DETAILED_TOURORPOI_SIZE_IN_BYTES * linkedPois.size();
		// Linked POIs were collected while the selected items loaded, so their count is only known
		// after the first loop.
		if (mSdcardHelper.bytesAvailableOnSdCard() < bytesToLoad)
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
		progressDialog.setBytesToLoad(bytesToLoad);

		// Loop through the linked POIs.
		publishProgress(PROGRESS_RESET);
		for (int i = 0; i < linkedPois.size() && !isCancelled(); ++i)
		{
			if ((result = downloadLinkedPoi(linkedPois.get(i))) == null)
				return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;

			// For the map, we add the coordinates of the detailed
			// tour/POI to a list.
			mMapSaver.addCoordinate(result.getLatitude(), result.getLongitude());

			// Also, audio/videos files have to be saved.
			if (AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide())
				addMultimediaFileOfTour(result);

			// Update the progress indicator.
			publishProgress(PROGRESS_LOADING_DATA, i + 1, PROGRESS_LOADING_DATA);
		}

		// Loop through found multimedia files. If neither audio guide nor
		// video guide is enabled, size can only be zero, so we don't need to
		// check if audio guide or video guide are enabled.
		if (mMultimediaFilesToLoad.size() > 0)
			for (String url : mMultimediaFilesToLoad)
			{
				// Each file resets the first progress bar; the byte total is set per file inside
				// downloadMultimediaFile from the content length.
				publishProgress(PROGRESS_RESET);
				downloadMultimediaFile(url);
				if (mMultimediaFailed)
					return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
			}

		// Now with the data downloaded, let's download all the different
		// images.
		bytesToLoad = AVERAGE_IMAGE_SIZE_IN_BYTES * imagesToLoad.size();
		if (mSdcardHelper.bytesAvailableOnSdCard() < bytesToLoad)
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
		progressDialog.setBytesToLoad(bytesToLoad);

		// Second value switches the dialog's highlighted phase from content to images.
		publishProgress(PROGRESS_RESET, PROGRESS_LOADING_IMAGES);

		if (imagesToLoad.size() > 0)
		{

			Log.e(getClass(), "iterating images");
			for (int i = 0; i < imagesToLoad.size() && !isCancelled(); ++i)
			{
				ImageLoaderManager.ImageToLoad imgToLoad = imagesToLoad.get(i);
				// Images go through the image loader's own cache; the ImageToLoad width is not
				// passed here, only the URL.
				ImageLoaderManager.getImageLoaderInstance(mContext).loadImageSync(imgToLoad.getUrl());
				// Passes i, not i + 1, so the last image is reported one step short of the total.
				publishProgress(PROGRESS_LOADING_IMAGES, i, PROGRESS_LOADING_DATA);
			}

			Log.e(getClass(), "ImageLoader has done its work, continue in task");
		}

		// Now we have all details, let's go for the tiles. So, first thing first
		// - check for available space.
		if (!mMapSaver.canSaveTiles())
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;

		// There's space left on the SD card, so we can safely start
		// saving the tiles.
		progressDialog.setBytesToLoad(mMapSaver.getBytesToLoad());
		publishProgress(PROGRESS_RESET, PROGRESS_LOADING_TILES);
		// Blocks until all tiles are done or shouldCancel() returns true.
		mMapSaver.saveTiles(this);

		// At this point, we finished all work, so let's save the
		// information that the user now saved all the tour(s)/POIs.
		if (!isCancelled())
		{
			// User has actually saved tour(s)/POI(s) offline,
			// so let's add all tours to the Merkzettel.
			this.api.addToMerkzettel(elementsToLoad);
			// Bookkeeping happens only after the tiles finish and without cancellation; a
			// cancelled run keeps downloaded data but records nothing.
			this.api.addToSaveOfflineSet(elementsToLoad);

			// Mark all elements we saved as saved.
			for (TourOrPoi shortTour : elementsToLoad)
				shortTour.setSavedOffline(true);

			return R.string.Download_erfolgreich_;
		}

		// We've been cancelled.
		return R.string.Download_fehlgeschlagen_;
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		int next = -1;

		// values[0] is always one of the PROGRESS_ codes; the meaning of the later values depends
		// on it.
		switch ((Integer) values[0])
		{
			case PROGRESS_RESET:
				progressDialog.resetProgressOne();

				// A reset with a second value also moves the phase highlight; a plain reset only
				// clears the bar.
				if (values.length > 1)
				{
					next = (Integer) values[1];
					if (next == PROGRESS_LOADING_IMAGES)
					{
						progressDialog.getPartOneTextView().setChecked(true);
						progressDialog.getPartOneTextView().setTypeface(null, Typeface.NORMAL);
						progressDialog.getPartTwoTextView().setTypeface(null, Typeface.BOLD);

						progressDialog.getProgressBar().setSecondaryProgress(0);
					}
					if (next == PROGRESS_LOADING_TILES)
					{
						progressDialog.getPartTwoTextView().setChecked(true);
						progressDialog.getPartTwoTextView().setTypeface(null, Typeface.NORMAL);
						progressDialog.getPartThreeTextView().setTypeface(null, Typeface.BOLD);
					}
				}

				break;

			case PROGRESS_LOADING_DATA:
				next = (Integer) values[1];
				progressDialog.setLoadedBytes(DETAILED_TOURORPOI_SIZE_IN_BYTES * next, (Integer) values[2]);
				break;

			case PROGRESS_LOADING_IMAGES:
				next = (Integer) values[1];
				progressDialog.setLoadedBytes(AVERAGE_IMAGE_SIZE_IN_BYTES * next, (Integer) values[2]);
				break;

			case PROGRESS_LOADING_TILES:
				next = (Integer) values[1];
				// The same per-tile byte estimate is used in SaveMapTilesTask.
				progressDialog.setLoadedBytes(35480L * next, (Integer) values[2]);
				break;

			case PROGRESS_LOADING_MMFILES:
				// Multimedia progress carries real byte counts as a Long rather than a count to be
				// multiplied.
				progressDialog.setLoadedBytes((Long) values[1], (Integer) values[2]);
				break;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// If cancelled, call <code>onCancelled()</code> instead of handling
		// result.
		if (isCancelled())
		{
			// Covers a cancel that arrived after doInBackground had already returned; the dialog
			// is left as it is here.
			onCancelled();
			return;
		}

		// Close the progress dialog.
		if (progressDialog.isShowing())
			progressDialog.dismiss();

		// Notify the listener.
		if (result == R.string.Download_erfolgreich_)
		{
			if (this.mListener != null)
				this.mListener.onSavingFinished();
		}
		else
		{
			if (this.mListener != null)
				this.mListener.onSavingFailed(result);
		}

		Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled()
	{
		// Notify the listener.
		if (this.mListener != null)
			this.mListener.onSavingCanceled();
	}

	/**
	 * Loads the details of a tour/POI, either from local storage (routing
	 * tours and GPX tracks) or from the web.
	 * 
	 * @param toLoad
	 *            the tour/POI to load.
	 * 
	 * @return the details, or <code>null</code> if they could not be loaded.
	 */
	private DetailedTourOrPoi downloadDetailedTourOrPoi(TourOrPoi toLoad)
	{
		DetailedTourOrPoi result = null;

		// Routing tours and GPX tracks come from local storage; every other type is fetched from
		// the web and cached afterwards.
		if (toLoad.getType().equals(DetailedTourOrPoiType.routingTour.name()))
		{
			try
			{
				result = api.receiveDetailedGsonFromInternalStorage(toLoad.getId());
			}
			catch (Exception e)
			{
				result = null;
				e.printStackTrace();
			}
		}
		else if (toLoad.getType().equals(DetailedTourOrPoiType.gpxtrack.name()))
		{
			try
			{
				File trackDirectory = MyApplication.getTracksDirectory();
				// A track is a directory named from the generated filename plus ".tour", holding a
				// file called "tour".
				File file = new File(trackDirectory, toLoad.generateFilename().concat(".tour"));

				File tourDatFile = new File(file, "tour");
				if (file.exists() && file.isDirectory() && tourDatFile.exists() && tourDatFile.isFile())
				{
					result = api.receiveGPXGsonFromFile(tourDatFile);
				}
			}
			catch (Exception e)
			{
				result = null;
				e.printStackTrace();
			}
		}
		else
		{
			// Only the first element of the returned set is used.
			Set<DetailedTourOrPoi> wrapperList = api.receiveDetailedTourOrPoisFromWeb(toLoad.getId());

			if (wrapperList.size() > 0)
				result = wrapperList.iterator().next();

			if (result != null)
				api.cacheDetailedGsonToInternalStorage(toLoad.getId(), 0, result);
		}

		return result;
	}

	/**
	 * Saves an audio/a video file to the SD-card (for offline usage).
	 * 
	 * @param url
	 *            the URL of the file.
	 */
	private void downloadMultimediaFile(String url)
	{
		if (url == null)
			return;

		HttpURLConnection connection = null;
		try
		{
			// First, get the file name and the URL from the string.
			String fname = URLEncoder.encode(url, "utf-8");
			// The URL-encoded URL becomes the file name, with "+" turned into "%20" so spaces
			// match the encoding used for the request.
			File mmFile = new File(mSdcardHelper.getSdDataFolder(), fname.replace("+", "%20"));
			mmFile.createNewFile();

			// Only spaces are escaped before the URL is opened.
			URL uri = new URL(url.replace(" ", "%20"));
			connection = (HttpURLConnection) uri.openConnection();

			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.connect();

			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
			FileOutputStream fos = new FileOutputStream(mmFile);
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);

			if (connection.getContentLength() == 0);

			// A response without a known length reports -1 here.
			progressDialog.setBytesToLoad(connection.getContentLength());
			byte[] data = new byte[1024];
			long totalbytes = 0;
			int counter = 0;
			// On cancel the loop stops early and leaves a partial file behind.
			while ((counter = in.read(data, 0, 1024)) >= 0 && !isCancelled())
			{
				bout.write(data, 0, counter);
				totalbytes += counter;
				publishProgress(PROGRESS_LOADING_MMFILES, totalbytes, PROGRESS_LOADING_DATA);
			}
			bout.close();
			in.close();
			connection.disconnect();
		}
		catch (Exception e)
		{
			if (connection != null)
				connection.disconnect();
			mMultimediaFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a POI.
	 * 
	 * @param poiId
	 *            the POI's ID.
	 * 
	 * @return the POI's details.
	 */
	private DetailedTourOrPoi downloadLinkedPoi(String poiId)
	{
		Set<DetailedTourOrPoi> wrapperList = this.api.receiveDetailedTourOrPoisFromWeb(poiId);

		DetailedTourOrPoi result = null;
		if (wrapperList.size() > 0)
			result = wrapperList.iterator().next();

		if (result != null)
			this.api.cacheDetailedGsonToInternalStorage(result.getId(), 0, result);

		return result;
	}

	/**
	 * Indexes any linked POIs, elevation profiles and geometries (geometries
	 * will be added to the map).
	 * 
	 * @param detailed
	 *            this tour/POI's details.
	 */
	private void addAdditionalDataOfTour(DetailedTourOrPoi detailed)
	{
		// Only tours contribute linked POIs, an elevation profile and geometry; POIs pass through
		// unchanged.
		if (detailed.isTour())
		{
			int elevationProfileWidth = mContext.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
			Pois pois = detailed.getPois();

			// If any linked POIs exist, add them for later (lazy)
			// loading.
			if (pois != null)
			{
				ArrayList<Pois.Poi> listPois = pois.getPoi();
				if (listPois != null)
				{
					for (Pois.Poi poi : listPois)
					{
						// Only POIs whose link is suggested are downloaded as well; duplicates
						// across tours are not removed.
						if (poi.isLinkSuggested())
							linkedPois.add(poi.getId());
					}
				}
			}

			// If any elevation profile exists, add it for later (lazy)
			// loading.
			ElevationProfile elevationProfile = detailed.getElevationProfile();
			if (elevationProfile != null)
			{
				String id = elevationProfile.getId();
				if (id != null)
					this.imagesToLoad.add(new ImageLoaderManager.ImageToLoad(id, elevationProfileWidth));
			}

			// Then, also add the tour's geometric information (= lat/long)
			// to the MapSaver.
			String geometry = detailed.getGeometry();
			if (geometry != null)
			{
				// Split up the geometry. It contains a list of
				// lat/long points where there's a space between each
				// point.
				String[] list = geometry.split(" ");

				// Maybe we don't need to save every point... calculate
				// a dismiss factor to keep an even distance.
				int dismissFactor = 1;
				// Caps the points at about 1000: 2500 points give a factor of 2 and indexes 0, 2,
				// …, 2498, so 1250 points.
				if (list.length > 1000)
					dismissFactor = list.length / 1000;

				for (int i = 0; (i * dismissFactor) < list.length && !isCancelled(); ++i)
				{
					String[] coordinate = list[i * dismissFactor].split(",");
					// Geometry points are "lon,lat", hence the swapped indexes.
					this.mMapSaver.addCoordinate(Double.valueOf(coordinate[1]), Double.valueOf(coordinate[0]));
				}
			}
		}
	}

	/**
	 * Indexes the images of a tour in this class' list of images to load
	 * (remember that all images are loaded later in
	 * <code>doInBackground()</code>).
	 * 
	 * @param detailed
	 *            this tour/POI's details.
	 */
	private void addImagesOfTour(DetailedTourOrPoi detailed)
	{
		int imgWidthMax = mContext.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

		DisplayMetrics metr = mContext.getResources().getDisplayMetrics();
		// The longer screen side is used so a full image fits in either orientation.
		int imgWidthFull = metr.heightPixels > metr.widthPixels ? metr.heightPixels : metr.widthPixels;

		// Add the tour/POI's main image first if it exists.
		String mainImage = detailed.getImageid();
		if (mainImage != null)
			this.imagesToLoad.add(new ImageLoaderManager.ImageToLoad(mainImage, imgWidthMax));

		// Loop through the tour's additional images detailed if any exist.
		Images additionalImages = detailed.getImages();
		if (additionalImages != null)
		{
			ArrayList<Images.Image> listImages = additionalImages.getImage();
			if (listImages != null && listImages.size() > 0)
			{
				for (Images.Image addImage : listImages)
				{
					String addImageValue = addImage.getId();
					if (addImageValue != null)
					{
						// Every additional image is queued twice, as a thumbnail and as a
						// full-screen version; the main image is queued only as a thumbnail.
						this.imagesToLoad.add(new ImageLoaderManager.ImageToLoad(addImageValue, imgWidthMax));
						this.imagesToLoad.add(new ImageLoaderManager.ImageToLoad(addImageValue, imgWidthFull));
					}
				}
			}
		}
	}

	/**
	 * Indexes the tour's media file (either audio or video) to download later.
	 * Whether audio/video guides are enabled is checked by the caller.
	 * 
	 * @param detailed
	 *            this tour/POI's details.
	 */
	private void addMultimediaFileOfTour(DetailedTourOrPoi detailed)
	{
		String audioURL = detailed.getAudio();

		// Audio takes priority; a video is queued only when no audio URL exists.
		if (audioURL == null)
			audioURL = detailed.getVideo();

		if (audioURL != null)
			this.mMultimediaFilesToLoad.add(audioURL);
	}

	@Override
	public void onTileLoaded(TileInfo info, int done, int remaining)
	{
		publishProgress(PROGRESS_LOADING_TILES, done, PROGRESS_LOADING_DATA);
	}

	@Override
	public void onTileAlreadyPresent(TileInfo info, int done, int remaining)
	{
		publishProgress(PROGRESS_LOADING_TILES, done, PROGRESS_LOADING_DATA);
	}

	@Override
	public boolean shouldCancel()
	{
		// Polled by the tile loader so the dialog's cancel button can stop tile saving.
		return isCancelled();
	}

	// Estimated sizes used for the space checks and the progress display.

	private static final long AVERAGE_IMAGE_SIZE_IN_BYTES = 100 * 1024; /* 100KBytes */
	private static final long DETAILED_TOURORPOI_SIZE_IN_BYTES = 80 * 1024; /* 80KBytes */

	/**
	 * The estimated size of a multi media file.
	 */
	private static final long AVERAGE_MMFILE_SIZE_IN_BYTES = 5 * 1024 * 1024; /* 5MBytes */
}
