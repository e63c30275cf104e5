/*
 * Loads tour and point-of-interest objects into a shared DetailListObjectContainer on a background
 * AsyncTask, taking a path chosen by the Mode in a LoadBundle. doInBackground first tries local
 * sources: category object ids through OAApiV1, GPX tracks or favorites. Any exception escaping
 * that step drops into a fallback that downloads full objects from the web in batches, filters
 * them with filterElements and publishes progress after each batch. The activity hears about
 * pre-execute, updates carrying the header text, and a final result through
 * ElementLoaderActivityCallbacks; that result is null on success or a pair of string resource ids
 * (title, message). The LoadBundle is changed while loading, and the task also acts as
 * OAApiV1.UpdateListener so later category updates land in the same container.
 */
package de.mirorix.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.Log;
import de.mirorix.views.ConditionFilterView;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ElementLoaderTask extends AsyncTask<Void, Void, int[]> implements OAApiV1.UpdateListener {

	// context and apis
	private Context mContext;
	private OAApiV1 mApi;
	private OAApiV2 mApiV2;
	private DetailListObjectContainer mObjectContainer;
	private ElementLoaderActivityCallbacks mActivityCallbacks;

	// bundle object to handle all loading options
	private LoadBundle mLoadBundle;
	/**
	 * Null until set from the first category name or the search phrase; it is passed along with
	 * every update to the activity.
	 */
	private String headerText;
	/**
	 * Set once the web fallback starts; while true, progress updates report finished=false so the
	 * activity knows more batches may follow.
	 */
	private boolean receivingDataFromWeb;

	/**
	 * Handle object that bundles all relevant info to initialize a new loader
	 */
	public static class LoadBundle {
		String mCategoryIds; // used mode: CATEGORY
		String mCategoryName;
		TreeType mTreeType;
		/**
		 * Two tree indexes; the order in which they are handed to CatTree.getCategoryId differs
		 * between caller-supplied positions and positions looked up by name (see doInBackground).
		 */
		int[] mTreePositions;
		String mExternObjectList; // used mode: OBJECT_ID_LIST
		ConditionFilterView.TimeFilterValue mConditionFilterValue;
		Mode mMode;
		String[] mRegions;
		String[] mObjectIds;
		String[] mSourceIds;
		String mSearchString;
		Location mUserLocation;

		public LoadBundle mode(Mode mode) {
			mMode = mode;
			return this;
		}
		
		public LoadBundle regions(String[] regions) {
			mRegions = regions;
			return this;
		}
		
		/**
		 * Takes a Parcelable and casts it to Location, so a non-Location argument throws
		 * ClassCastException; null keeps the previous value.
		 */
		public LoadBundle userLocation(Parcelable userLocation) {
			if(userLocation != null) {
				mUserLocation = (Location) userLocation;
			}
			return this;
		}

		public LoadBundle objectIds(String[] objectIds) {
			mObjectIds = objectIds;
			return this;
		}

		public LoadBundle sourceIds(String[] sourceIds) {
			mSourceIds = sourceIds;
			return this;
		}

		public LoadBundle searchString(String searchString) {
			mSearchString = searchString;
			return this;
		}

		public LoadBundle categoryIds(String categoryIds) {
			mCategoryIds = categoryIds;
			return this;
		}

		public LoadBundle treeType(TreeType treeType) {
			mTreeType = treeType;
			return this;
		}

		public LoadBundle categoryName(String categoryName) {
			mCategoryName = categoryName;
			return this;
		}

		public LoadBundle treePositions(int[] treePositions) {
			mTreePositions = treePositions;
			return this;
		}

		public LoadBundle conditionFilterValue(ConditionFilterView.TimeFilterValue conditionFilterValue) {
			mConditionFilterValue = conditionFilterValue;
			return this;
		}
		
		public LoadBundle externObjectList(String externObjectList) {
			mExternObjectList = externObjectList;
			return this;
		}

		public ConditionFilterView.TimeFilterValue getConditionFilterValue() {
			return mConditionFilterValue;
		}

		public TreeType getTreeType() {
			return mTreeType;
		}
	}

	/**
	 * Callback interface for activities that are using this loader task
	 */
	public static interface ElementLoaderActivityCallbacks {
		public void onTaskUpdated(ElementLoaderTask task, boolean finished, String headerText);
		public void onTaskPreExecute(ElementLoaderTask task);
		public void onTaskPostExecute(ElementLoaderTask task, int[] data);
	}

	public static enum Mode {
		CATEGORY, FAVORITES, TRACKS, OBJECT_ID_LIST
	}

	public ElementLoaderTask(Context context, ElementLoaderActivityCallbacks activityCallbacks,
			DetailListObjectContainer objectContainer, LoadBundle loadBundle) {
		mContext = context;
		mApi = OAApiV1.instance(mContext);
		mApiV2 = OAApiV2.instance(mContext);

		mObjectContainer = objectContainer;
		mActivityCallbacks = activityCallbacks;

		mLoadBundle = loadBundle;
	}

	/**
	 * An AsyncTask runs only once, so re-running needs a new task; this one shares the container,
	 * callbacks and the same LoadBundle object, including any changes the earlier run made to it,
	 * while headerText and receivingDataFromWeb start fresh.
	 */
	public ElementLoaderTask(ElementLoaderTask otherTask) {
		mContext = otherTask.mContext;
		mApi = otherTask.mApi;
		mApiV2 = otherTask.mApiV2;
		mObjectContainer = otherTask.mObjectContainer;
		mActivityCallbacks = otherTask.mActivityCallbacks;
		mLoadBundle = otherTask.mLoadBundle;
	}

	/**
	 * With a null bundle nothing runs and no callback fires; on API 11 and later the task uses the
	 * thread pool so it can run alongside other tasks.
	 */
	public void loadElements() {
		if (mLoadBundle != null) {
			if (Build.VERSION.SDK_INT >= 11)
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				execute();
		}
	}

	public LoadBundle getLoadBundle() {
		return mLoadBundle;
	}

	@Override
	protected void onPreExecute() {
		mActivityCallbacks.onTaskPreExecute(this);
	}

	@Override
	protected int[] doInBackground(Void... params) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// if user location is available, regions are determined from it first
		if(mLoadBundle.mUserLocation != null) {
			// The location replaces the region filter with regions derived from it and the regions
			// given before, so later getOids calls and filterElements use the derived list.
			mLoadBundle.mRegions = mApi.getRegionsFromUserLocation(mLoadBundle.mUserLocation, mLoadBundle.mRegions);
		}

		try {
			switch (mLoadBundle.mMode) {

				case CATEGORY:
					if (mLoadBundle.mTreeType == null) {
						Log.e(getClass(), "Aborted Loading elements cause treetype is missing");
						// Error results are pairs of string resource ids: title first, message
						// second.
						return new int[] { R.string.Kein_Ergebnis, R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_ };
					} else {
						Log.e(getClass(), "MODE CATEGORY: " + mLoadBundle.mTreeType.name() + " " + (mLoadBundle.mCategoryIds != null ? mLoadBundle.mCategoryIds : "no category ids") + " " + mLoadBundle.mCategoryName);
					}

					CatTree tree = mApiV2.getCatTree(mContext, mLoadBundle.mTreeType);

					// if no category ids are provided they are resolved from
					// the tree positions or the category name

					if (mLoadBundle.mCategoryIds == null) {
						if (mLoadBundle.mTreePositions != null) {
							Log.e(getClass(), "parentCatPos " + mLoadBundle.mTreePositions[1] + " catPos " + mLoadBundle.mTreePositions[0]);
							// Caller-supplied positions are passed as index 1, then index 0.
							mLoadBundle.mCategoryIds = tree.getCategoryId(mLoadBundle.mTreePositions[1], mLoadBundle.mTreePositions[0]);
						}
						if (mLoadBundle.mCategoryIds == null && mLoadBundle.mCategoryName != null) {
							Log.e(getClass(), "trying to get catId by catname");
							// Positions found by name are passed in stored order, index 0 then
							// index 1, and are kept in the bundle.
							mLoadBundle.mTreePositions = tree.getPositionInTree(mLoadBundle.mCategoryName, null);
							mLoadBundle.mCategoryIds = tree.getCategoryId(mLoadBundle.mTreePositions[0], mLoadBundle.mTreePositions[1]);
						}
						if (mLoadBundle.mCategoryIds == null) {
							// TODO give some useful information back to activity
							// and finish it
							Log.e(getClass(), "Aborted Loading elements cause categoryId is missing");
							return new int[] { R.string.Kein_Ergebnis, R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_ };
						}
					}

					// multiple CategoryIds possible, comma separated
					String[] categoryIds = mLoadBundle.mCategoryIds.split(",");

					// header text is taken from the first category if not set yet
					if (headerText == null && categoryIds != null && categoryIds.length > 0) {
						headerText = tree.getCategoryNameById(categoryIds[0]);
					}

					// if a search string is provided, the ids of the web search
					// results are used as object id filter
					if (mLoadBundle.mSearchString != null && mLoadBundle.mSearchString.length() > 0) {

						// call search api
						ArrayList<String> ids = new ArrayList<String>();
						for (int i = 0; i < categoryIds.length; i++) {

							// do search on web with specific search term and
							// category id
							ids.addAll(mApi.searchOnWeb(URLDecoder.decode(mLoadBundle.mSearchString, "UTF-8"), categoryIds[i]));
						}

						// if search returned no results return early
						if (ids.size() == 0) {
							return new int[] { R.string.Kein_Ergebnis, R.string.Die_Suche_war_leider_erfolglos };
						}

						// copy objectids to loadbundle so they can be filtered
						// later
						mLoadBundle.mObjectIds = new String[ids.size()];
						ids.toArray(mLoadBundle.mObjectIds);
					}

					if (mLoadBundle.mTreeType == TreeType.CONDITION) {
						// Only the CONDITION tree empties the container first; other tree types
						// append to whatever it already holds.
						mObjectContainer.clearElements();
					}

					// load elements for categories
					for (int i = 0; i < categoryIds.length; i++) {
						String category = categoryIds[i];
						if (mLoadBundle.mTreeType == TreeType.CONDITION)
							category += "-" + mLoadBundle.mConditionFilterValue.getRange();
						mObjectContainer.addPublishedOrOwn(mApi.getOids(category, mLoadBundle.mRegions,
								mLoadBundle.mSourceIds, mLoadBundle.mObjectIds));
					}

					// if nothing was found a message is returned to the
					// activity to be displayed
					if (mObjectContainer.size() == 0) {
						// message refers to the user's area if a user location
						// was given, else to the region
						return new int[] {
								R.string.Kein_Ergebnis,
								mLoadBundle.mUserLocation != null ? (mLoadBundle.mTreeType == TreeType.TOUR ? R.string.In_Ihrer_Umgebung_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_
										: R.string.In_Ihrer_Umgebung_konnte_kein_Objekt_der_gewaehlten_Kategorie_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Kategorie_)
										: (mLoadBundle.mTreeType == TreeType.TOUR ? R.string.In_dieser_Region_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_
												: R.string.In_dieser_Region_konnte_kein_Objekt_der_gewaehlten_Kategorie_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Kategorie_) };
					}

					// preload category marker icon
					if (mObjectContainer.size() > 0 && mObjectContainer.first().getIconName() != null) {
						Bitmap bmp = MarkerIconFactory.getCategoryIcon(mObjectContainer.first().getIconName());
						if (bmp != null) {
							// Only the side effects of getCategoryIcon outlive this block, because
							// the bitmap is released at once.
							bmp.recycle();
						}
					}

					// category data has been loaded at this point. request new
					// categories in background and take note of async callback
					// from OAApiV1 that might provide new categories which can
					// be appended to the object container
					if (mLoadBundle.mTreeType != TreeType.TOPTIP) {
						for (int i = 0; i < categoryIds.length; i++) {
							// The suffix matches the key built for getOids above, so updates refer
							// to the same condition range; results come back through
							// onCategoryUpdateDone.
							mApi.updateCategoryOids(categoryIds[i], mLoadBundle.mTreeType, true, this,
									(mLoadBundle.mTreeType == TreeType.CONDITION) ? "-" + mLoadBundle.mConditionFilterValue.getRange() : "");
						}
					}
					// Falls through to return null, which signals success.
					break;
				case FAVORITES:
					List<TourOrPoi> favorites = new ArrayList<TourOrPoi>();
					// Each source has its own try so a failure reading GPX tracks still lets
					// favorites load, and the reverse.
					try {
						favorites.addAll(GPXUtils.getGPXTracks(mContext));
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						favorites.addAll(mApi.getFavorites());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Favorites go in through addAll rather than the addPublishedOrOwn used by the
					// other modes.
					mObjectContainer.addAll(favorites);
					
					if (mObjectContainer.size() == 0) {
						return new int[] { R.string.Ihr_Merkzettel_ist_leer,
								R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_ };
					}
					break;
				case TRACKS:
					try {
						mObjectContainer.addPublishedOrOwn(GPXUtils.getGPXTracks(mContext));
					} catch(Exception e) {
						e.printStackTrace();
					}

					if (mObjectContainer.size() == 0) {
						return new int[] { R.string.Ihre_Tourenliste_ist_leer,
								R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_ };
					}
					break;
				case OBJECT_ID_LIST:

					// if no objectlist is provided but a searchstring generate
					// search list (when search was performed this option is
					// not triggered)
					if (mLoadBundle.mExternObjectList == null && mLoadBundle.mSearchString != null && mLoadBundle.mSearchString.length() > 0) {
						// Header is the resource prefix, the raw (not URL-decoded) search string
						// and a closing quotation mark.
						headerText = mContext.getString(R.string.Suche_nach__) + mLoadBundle.mSearchString + "”";

						// call search api
						ArrayList<String> ids = mApi.searchOnWeb(URLDecoder.decode(mLoadBundle.mSearchString, "UTF-8"), mLoadBundle.mTreeType.name()
								.toLowerCase(Locale.GERMANY));

						if (ids.size() == 0) {
							return new int[] { R.string.Kein_Ergebnis, R.string.Die_Suche_war_leider_erfolglos };
						}

						// Joins the hits with commas, e.g. ["4","9","11"] becomes "4,9,11", the
						// format the fallback splits again.
						StringBuilder sBuilder = new StringBuilder();
						sBuilder.append(ids.get(0));
						for (int i = 1; i < ids.size(); i++) {
							sBuilder.append(",");
							sBuilder.append(ids.get(i));
						}
						mLoadBundle.mExternObjectList = sBuilder.toString();
					}

					if (mLoadBundle.mExternObjectList != null && mLoadBundle.mTreeType != null) {
						// TODO: updated implementation for external loading
						throw new IOException("Extern Elements must be loaded from web ...");
					} else {
						Log.e(getClass(), "Aborted loading elements cause externobjectlist or treetype is missing");
						return new int[] { R.string.Kein_Ergebnis, R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_ };
					}
			}
		} catch (Exception e) {
			e.printStackTrace();

			// load the data from web instead
			receivingDataFromWeb = true;
			Log.d(getClass(), "PopulateListTask: file not found -> get data from web");

			if (isCancelled()) {
				// A cancelled task gets no onPostExecute; AsyncTask calls onCancelled instead.
				return null;
			}

			switch (mLoadBundle.mMode) {
				case CATEGORY:
					loadCategoryTourOrPoisFromWeb();
					break;
				case OBJECT_ID_LIST:
					if (mLoadBundle.mExternObjectList == null)
						break;
					List<TourOrPoi> cachedElements = new ArrayList<TourOrPoi>();
					String[] ids = mLoadBundle.mExternObjectList.split(",");
					List<String> idsToLoad = new ArrayList<String>();
					
					// Each id is tried from internal storage first; any failure to read it marks
					// the id for download instead.
					for (int i = 0; i < ids.length; i++) {
						try {
							TourOrPoi top = mApi.receiveDetailedGsonFromInternalStorage(ids[i]);
							cachedElements.add(top);
						} catch (Exception e1) {
							idsToLoad.add(ids[i]);
						}
					}

					// filter cached elements
					filterElements(cachedElements, mLoadBundle);

					if (cachedElements.size() > 0) {
						mObjectContainer.addPublishedOrOwn(cachedElements);

						// publish elements to activity
						publishProgress();
					}
					
					String[] requests = WebUtils.requestifyIdCollection(idsToLoad);
					Log.e(getClass(), "Requests " + requests.length);
					// The returned list is ignored here; loadTourOrPois already fills the
					// container batch by batch.
					loadTourOrPois(requests);
					break;
			}

			// Reached for any mode whose local step threw; an empty container after the fallback
			// yields a generic connection hint.
			if (mObjectContainer.size() == 0) {
				// TODO proper handling and feedback for user
				return new int[] { R.string.Hinweis,
						R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_ };
			}
		}

		return null;
	}

	/**
	 * For each category id, builds request strings (with the condition filter date for CONDITION
	 * trees), downloads and shows the objects through loadTourOrPois, then sorts the unfiltered
	 * download alphabetically and caches it under the category key. That key uses the same
	 * "id-range" format as getOids, so the next run can take the local path. Without category ids
	 * nothing is requested and doInBackground reports the empty result.
	 */
	private void loadCategoryTourOrPoisFromWeb() {
		Log.init(mContext);

		// every category id of the bundle is requested
		if (mLoadBundle.mCategoryIds == null) {
			Log.e(getClass(), "no category ids set");
		} else {

			Log.e(getClass(), mLoadBundle.mCategoryIds + " " + mLoadBundle.mTreeType);

			String[] categoryIds = mLoadBundle.mCategoryIds.split(",");
			for (int i = 0; i < categoryIds.length; i++) {

				// get request strings for object ids
				String[] requests = mApi.createObjectsRequestString(categoryIds[i], mLoadBundle.mTreeType, null,
						(mLoadBundle.mTreeType == TreeType.CONDITION && mLoadBundle.mConditionFilterValue != null) ? mLoadBundle.mConditionFilterValue
								.getFilterDate() : null);

				if (requests != null) {

					// download full gsons
					ArrayList<TourOrPoi> tourOrPois = loadTourOrPois(requests);

					// sort and cache objects in file storage after all
					// detailed objects were parsed
					if (!isCancelled() && categoryIds[i] != null && tourOrPois.size() > 0
							&& (mLoadBundle.mTreeType != TreeType.CONDITION || mLoadBundle.mConditionFilterValue != null)) {

						// sort gsons alphabetically
						Collections.sort(tourOrPois, new TourOrPoiAlphabetComparator());

						// cache gsons
						String categoryId = categoryIds[i];
						if (mLoadBundle.mTreeType == TreeType.CONDITION)
							categoryId += "-" + mLoadBundle.mConditionFilterValue.getRange();
						mApi.cacheGsonsToInternalStorage(categoryId, tourOrPois);

						// The list is cleared after caching since it is not used again.
						tourOrPois.clear();
						Log.d(getClass(), "PopulateListTask: data from web cached to internalStorage");
					}
				}
			}
		}
	}

	/**
	 * Downloads one batch per request string until cancelled. Each batch is added unfiltered to
	 * the returned list (used for caching), then filtered in place; the remaining objects go to
	 * the container and trigger a progress update. Null requests yield an empty list.
	 */
	private ArrayList<TourOrPoi> loadTourOrPois(String[] requests) {
		
		ArrayList<TourOrPoi> result = new ArrayList<TourOrPoi>();

		if (requests != null) {

			// download full gsons
			for (int j = 0; j < requests.length && !isCancelled(); j++) {

				Set<TourOrPoi> fullDataTourOrPois = mApi.getFullDataGsonsFromWeb(requests[j]);

				if (fullDataTourOrPois != null && !isCancelled()) {
					// add all fetched elements to potential result if needed at
					// the end of this method
					result.addAll(fullDataTourOrPois);

					// filter and then add to object container
					filterElements(fullDataTourOrPois, mLoadBundle);

					if (fullDataTourOrPois.size() > 0) {
						mObjectContainer.addPublishedOrOwn(fullDataTourOrPois);

						// publish elements to activity
						publishProgress();
					}
				}
				if (fullDataTourOrPois != null)
					fullDataTourOrPois.clear();
			}
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Void... unused) {
		mActivityCallbacks.onTaskUpdated(this, !receivingDataFromWeb, headerText);
	}

	@Override
	protected void onPostExecute(int[] result) {
		// The last update always reports finished, then the result (null or title/message ids) is
		// handed over.
		mActivityCallbacks.onTaskUpdated(this, true, headerText);
		mActivityCallbacks.onTaskPostExecute(this, result);
	}

	/**
	 * Removes from the collection, in place, every element that fails an active filter, so the
	 * collection's iterator must support remove. A filter is active only when its array is
	 * non-empty or, for the date, when the tree is CONDITION with a filter value. Within one
	 * filter any match is enough, and all active filters must pass. Example: objectIds ["5","7"]
	 * and no other filter keeps id "7" and removes id "9".
	 */
	public static void filterElements(Collection<TourOrPoi> elements, LoadBundle loadBundle) {
		Iterator<TourOrPoi> iterator = elements.iterator();
		while (iterator.hasNext()) {
			TourOrPoi top = iterator.next();
			boolean hit = true;

			if (loadBundle.mObjectIds != null && loadBundle.mObjectIds.length > 0) {
				hit = false;
				for (int i = 0; i < loadBundle.mObjectIds.length; i++) {
					if (loadBundle.mObjectIds[i].equals(top.getId())) {
						hit = true;
						break;
					}
				}
			}

			if (hit && loadBundle.mSourceIds != null && loadBundle.mSourceIds.length > 0) {
				hit = false;
				for (int i = 0; i < loadBundle.mSourceIds.length; i++) {
					if (loadBundle.mSourceIds[i].equals(top.getSourceId())) {
						hit = true;
						break;
					}
				}
			}

			if (hit && loadBundle.mRegions != null && loadBundle.mRegions.length > 0) {
				hit = false;
				// With a region filter active, an element without regions is removed.
				if(top.getRegions() != null)
				for (int i = 0; i < loadBundle.mRegions.length; i++) {
					if(top.getRegions().contains(loadBundle.mRegions[i])) {
						hit = true;
						break;
					}
				}
			}

			if (hit && loadBundle.mConditionFilterValue != null && loadBundle.mTreeType == TreeType.CONDITION) {
				hit = false;
				// Kept only when the parsed inspection date is on or after the filter date.
				if (DateParser.getDateFromString(top.getDayOfInspection()) >= loadBundle.mConditionFilterValue.getDate()) {
					hit = true;
				}
			}

			if (!hit)
				iterator.remove();

		}
	}

	@Override
	public void onCategoryUpdateDone(Set<TourOrPoi> updateElements) {
		Log.e(getClass(), "onCategoryUpdateDone callback received.");
		if (!isCancelled()) {

			// filter and add new elements to activity and adapter
			filterElements(updateElements, mLoadBundle);
			mObjectContainer.addPublishedOrOwn(updateElements);
		}
	}
}
