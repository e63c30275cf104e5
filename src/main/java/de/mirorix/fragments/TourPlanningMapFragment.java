/*
 * Shows an editable route on a map: the user adds, drags and deletes lettered markers, and each
 * change runs a background task that updates the shared RoutingContainer singleton and fetches
 * missing leg geometries. After the fetch, the task redraws item markers, step markers and
 * polylines. The child MarkerMapFragment reports marker events through the MarkerListener
 * callbacks, which turn a marker title letter back into an item position ('A' is position 0). Most
 * runs first poll until the map exists or play services are missing. Each task then computes in
 * doInBackground and draws in onPostExecute, sharing mMarkers and mPolylines with the fragment.
 * The options menu offers saving the route once it has at least two points.
 */
package de.mirorix.fragments;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.Geocoder;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.routing.RoutingResult;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TourPlanningMapFragment extends SherlockFragment implements MarkerMapFragment.MarkerListener {

	/**
	 * Made visible when a routing task starts and hidden again in onPostExecute or onCancelled.
	 */
	private ProgressBar mProgressBar;
	
	/**
	 * Polylines of the currently drawn route; removed from the map before each redraw and when the
	 * view is destroyed.
	 */
	private List<Polyline> mPolylines;
	/**
	 * Every marker this fragment added to the map, used as a set since all values are null. Item
	 * markers have single-letter titles 'A', 'B', ...; step markers have titles starting with a
	 * space, which is how countItemMarkers, onMarkerDeleted and the update redraw tell the two
	 * kinds apart.
	 */
	private HashMap<Marker, Object> mMarkers;

	private MarkerMapFragment mMapFragment;
	/**
	 * Lets onCreateView find a map fragment restored by the child fragment manager, so a second
	 * map is not stacked on top of it.
	 */
	private static final String MARKERMAP_TAG = "markermap";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the options menu callbacks below are never called and the save item never
		// appears.
		setHasOptionsMenu(true);

		mPolylines = new ArrayList<Polyline>();
		mMarkers = new HashMap<Marker, Object>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The layout holds a progress bar plus a container into which the map fragment is placed.
		View rootView =	inflater.inflate(R.layout.progress_fragment_holder, container, false);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		if (getChildFragmentManager().findFragmentByTag(MARKERMAP_TAG) == null) {
			// On first creation the map fragment is committed asynchronously, so its map may not
			// exist yet; LoadRoutingTask.start polls for it before routing.
			mMapFragment = new MarkerMapFragment();
			getChildFragmentManager().beginTransaction().add(R.id.progress_fragment_container, mMapFragment, MARKERMAP_TAG).commit();
		} else {
			// the map fragment was restored by the child fragment manager
			mMapFragment = (MarkerMapFragment) getChildFragmentManager().findFragmentByTag(MARKERMAP_TAG);
		}
		return rootView;
	}
	
	/**
	 * Registers this fragment for marker callbacks and rebuilds the whole route from
	 * RoutingContainer with an init task on every resume; the task waits until the map is ready
	 * before it runs.
	 */
	public void onResume() {
		super.onResume();
		mMapFragment.setMarkerListener(this);
		new LoadRoutingTask().start(1); 
	}
	
	
	@Override
	public void onDestroyView() {
		// Removes every marker and polyline of this view from the map and empties both
		// collections, so they hold no objects of a destroyed map view when the next init task
		// redraws.
		for (Marker m : mMarkers.keySet()) {
			m.remove();
		}
		mMarkers.clear();
		
		for (Polyline p : mPolylines) {
			p.remove();
		}
		mPolylines.clear();
		Log.e(getClass(), "onDestroyView() removed markers and polylines");
		super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the shared save menu and gives its item the save-route title; visibility is
		// decided separately in onPrepareOptionsMenu.
		inflater.inflate(R.menu.save_menu, menu);
		MenuItem item = menu.findItem(R.id.save_menu_item);
		if (item!=null){
			item.setTitle(R.string.Route_speichern);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		MenuItem item = menu.findItem(R.id.save_menu_item);
		if (item!=null) {
			// Save is offered only with more than one item, that is at least one leg;
			// onPostExecute invalidates the menu after each routing run so this check is repeated.
			item.setVisible(RoutingContainer.instance().getItemsSize()>1);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the save item is handled here; any other id returns false so other handlers can
		// process it.
		if (item.getItemId() == R.id.save_menu_item) {
			displaySaveRouteDialog();
			return true;
		}
		return false;
	}

	/**
	 * Called by the map fragment when the user asks for a new point. The marker appears at once at
	 * the touched position, and the update task then geocodes the position and replaces or appends
	 * the routing item whose index is the title letter.
	 */
	public void onNewMarkerRequested(LatLng latLngPoint) {
		// the geocoder needs a location, therefore convert the clicked latlng to location
		final Location location = new Location("TMP");
		location.setLatitude(latLngPoint.latitude);
		location.setLongitude(latLngPoint.longitude);

		// create and place a new marker with the clicked position
		final char startAtValue = 'A';
		// The title letter is 'A' plus the current item count, or plus the number of lettered
		// markers when points are still being routed, so the third point becomes 'C'.
		// LoadRoutingTask parses this letter back into the item position, so both must keep the
		// same scheme.
		final String markerTitle = Character.toString((char) (startAtValue + Math.max(RoutingContainer.instance().getItemsSize(), countItemMarkers())));
		// The marker is placed only when a map exists, but the task starts regardless and waits
		// for the map. Example: with two items and no pending markers the title is 'C'; the task
		// decodes position 2, which is not below the item count 2, so it appends the address as
		// the third item.
		if (getMap()!= null) {
			MarkerOptions markerOptions = new MarkerOptions ();
			markerOptions.position(latLngPoint);
			markerOptions.draggable(true);
			markerOptions.title(markerTitle);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(markerTitle)));
			mMarkers.put(getMap().addMarker(markerOptions), null);
		}
		new LoadRoutingTask().start(2, markerTitle, location);
	}

	/**
	 * Counts markers whose title is non-empty and does not start with a space, so item markers
	 * placed before their address reached RoutingContainer are counted too and two quick taps get
	 * different letters.
	 */
	private int countItemMarkers() {
		int count = 0;
		for (Marker m : mMarkers.keySet()) {
			String title = m.getTitle();
			if (title != null && title.length() > 0 && title.charAt(0) != ' ') {
				count++;
			}
		}
		return count;
	}

	/**
	 * The dragged marker's title letter selects the item that the update task replaces with the
	 * address found at the new position.
	 */
	public void onMarkerMoved(Marker marker) {
		// the geocoder needs a location, therefore convert the clicked latlng to location
		Location l = new Location("TMP");
		l.setLatitude(marker.getPosition().latitude);
		l.setLongitude(marker.getPosition().longitude);
		// start loading the new route asynchronously
		new LoadRoutingTask().start(2, marker.getTitle(), l);
	}

	/**
	 * Empty titles and step markers (leading space) are ignored; for item markers the letter gives
	 * the position, e.g. deleting 'C' passes 2 to the removal task. This path executes the task
	 * directly rather than through start, so it does not poll for the map first.
	 */
	public void onMarkerDeleted(Marker marker) {
		if (!marker.getTitle().equals("")) {
			if (marker.getTitle().charAt(0) != ' ') {
				final char startAtValue = 'A';
				int removeItemPosition = marker.getTitle().charAt(0) - startAtValue;
				// start loading the new routes asynchronously
				new LoadRoutingTask().execute(3, removeItemPosition);
			}
		}
	}

	/**
	 * Sums distance and duration over all leg results and shows them in the map's info bar with an
	 * empty middle field; when no leg result exists yet the bar is hidden instead.
	 */
	private void showRoutingInfoBar() {
		RoutingContainer routing = RoutingContainer.instance();
		// when the result is provided, show the distance and duration
		if (routing.getResultSize()>0) {
			RoutingResult[] result = routing.getResultValues().toArray(new RoutingResult[routing.getResultValues().size()]);
			String distance = MyApplication.getAppContext().getString(R.string.Strecke__) + " " + Routing.getTourDistanceAsString(result);
			String timePrefix = MyApplication.getAppContext().getString(R.string.Dauer__);
			String timeText  = timePrefix + " "+Routing.getTourDurationAsString(result);
			mMapFragment.showInfoBar(distance, "", timeText);
		} else {
			mMapFragment.hideInfoBar();
		}
	}

	/**
	 * Asks for a tour name and saves the route. An empty name only shows a toast and leaves the
	 * dialog open; with a name, the dialog closes whether the route was saved or the user was
	 * asked to wait.
	 */
	private void displaySaveRouteDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(MyApplication.getAppContext().getString(R.string.Tourname));
		dialog.setContentView(R.layout.routing_save_dialog);

		final EditText editText = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);

		// cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// save button
		Button saveButton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editText.length() == 0) {
					Toast.makeText(getActivity(), R.string.Bitte_geben_Sie_einen_Titel_ein_, Toast.LENGTH_SHORT).show();
				} else {
					RoutingContainer routingContainer = RoutingContainer.instance();
					
					if (routingContainer.checkResults().size()==0) {
						// all results there, go on saving!

						DetailedTourOrPoi toPutInMerkzettel = new DetailedTourOrPoi();
						toPutInMerkzettel.setType(DetailedTourOrPoiType.routingTour.name());
						toPutInMerkzettel.setId(routingContainer.getObjectId());
						toPutInMerkzettel.setTitle(editText.getText().toString());
						toPutInMerkzettel.setLatitude(routingContainer.getItem(0).getLatitude());
						toPutInMerkzettel.setLongitude(routingContainer.getItem(0).getLongitude());
						toPutInMerkzettel.setRoutingNetwork(Routing.getSelectedRoutingNetwork().getName());

						// get the result and the tour distance
						Collection<RoutingResult> result1 = routingContainer.getResultValues();
						RoutingResult[] result2 =  result1.toArray(new RoutingResult[result1.size()]);

						// Distance, duration and geometry are computed over every leg result; the
						// cast to int drops any fraction of the duration.
						double distance = Routing.getTourDistance(result2);
						double duration = Routing.getTourDuration(result2);
						String geometry = Routing.getTourGeometryString(result2);
						toPutInMerkzettel.setLength(distance);
						toPutInMerkzettel.setTime((int)duration);
						toPutInMerkzettel.setGeometry(geometry);
						// The container itself is attached, so the saved entry carries the full
						// item list and leg results; the entry is then added to the Merkzettel and
						// cached under its id.
						toPutInMerkzettel.setRoutingContainer(routingContainer);

						OAApiV1 api = OAApiV1.instance(getActivity());
						api.addToMerkzettel(toPutInMerkzettel);
						api.cacheDetailedGsonToInternalStorage(toPutInMerkzettel.getId(), 0, toPutInMerkzettel);
						Toast.makeText(getActivity(), R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_, Toast.LENGTH_LONG).show();

					} else {
						// checkResults returned entries, meaning legs are still being computed, so
						// nothing is saved yet.
						Toast.makeText(getActivity(), R.string.Bitte_warten_Sie_einen_Augenblick__Ihre_Route_wird_noch_berechnet_, Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				} // else length
			}
		});
		dialog.show();
	}

	/**
	 * Null until the map fragment exists and has created its map; start polls this together with
	 * playServicesMissing.
	 */
	private GoogleMap getMap() {
		if (mMapFragment != null) {
			return mMapFragment.getMap();
		}
		return null;
	}
	
	/**
	 * Returns false while no map fragment exists, so start keeps polling in that case instead of
	 * running without a map.
	 */
	private boolean playServicesMissing() {
		if (mMapFragment != null) {
			return mMapFragment.playServicesMissing();
		}
		return false;
	}


	/**
	 * Performs one routing update. The first parameter selects init (1), a new or moved item (2,
	 * with marker title and Location) or a removed item (3, with item position). doInBackground
	 * changes RoutingContainer, fetches missing legs and returns the joined route geometry or
	 * null; onPostExecute redraws markers and polylines, moves the camera and refreshes the info
	 * bar. A failed geocoding or routing request cancels the task.
	 */
	private class LoadRoutingTask extends AsyncTask<Object, Void, String> {
		private static final int TYPE_INIT = 1;
		private static final int TYPE_UPDATE_NEW_OR_MOVED_ITEM = 2;
		private static final int TYPE_UPDATE_REMOVED_ITEM = 3;
		private static final char START_VALUE = 'A';

		/**
		 * Read from the first parameter in doInBackground and used again in onPostExecute to pick
		 * the redraw branch.
		 */
		private int type;

		/**
		 * Item index decoded from a marker title for type 2; stays -1 for the other types.
		 */
		private int itemPosition;
		/**
		 * Bounding box of all route points drawn in onPostExecute, used to fit the camera; the
		 * minimums start above and the maximums below normal coordinates so parsed points pull
		 * them inward.
		 */
		private double minLatitude, maxLatitude, minLongitude, maxLongitude;
		/**
		 * Marker options prepared in the background and added to the map on the UI thread; left
		 * null when the init run finds no items, which tells onPostExecute to keep the current
		 * markers.
		 */
		private List<MarkerOptions> mInitMarkers;

		/**
		 * One drawable id per step marker in step order, including -1 for unknown modes; the
		 * polyline loop reads it by the same index to colour each segment.
		 */
		private ArrayList<Integer> colors;
		private Geocoder mGeocoder;
		private RoutingContainer routingContainer;

		/**
		 * Every task starts with fresh bounds, colours and itemPosition, which is why callers
		 * create a new task for each update.
		 */
		public LoadRoutingTask() {
			minLatitude = 81;
			maxLatitude = -81;
			minLongitude = 181;
			maxLongitude = -181;

			colors = new ArrayList<Integer>();
			itemPosition = -1;

			mGeocoder = new Geocoder(getActivity());
			routingContainer = RoutingContainer.instance();
		}

		/**
		 * Posts a check with no delay and repeats it every 500 ms until the map exists or play
		 * services are missing, then runs the task with the given parameters.
		 */
		public void start(final Object... params) {
			final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
				    public void run() {
						if (getMap() != null || playServicesMissing()) {
							// Drops any repeat still queued on this handler before executing, so
							// the task cannot be executed twice.
							handler.removeCallbacksAndMessages(null);
							executeWrapped(params);
						} else {
							handler.postDelayed(this, 500);
						}
				    }
				}, 0);
		}
		
		private void executeWrapped(Object... params) {
			// From API 11 the task runs on the thread pool executor, so several routing tasks may
			// run at once; older versions use plain execute.
			if (Build.VERSION.SDK_INT >= 11) {
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				this.execute(params);
			}
		}
		
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... o) {
			// Positions reported by getPositionsOfOepnvItems; every leg passes whether its start
			// position is in this list to getRoutingGeometry.
			ArrayList<Integer> itemsWithEvent = routingContainer.getPositionsOfOepnvItems();
			type = (Integer)o[0];

			switch (type) {
			case TYPE_INIT: {
				// load routing steps
				if (routingContainer.getItemsSize() > 0) {

					mInitMarkers = new ArrayList<MarkerOptions>();
					// show off all addresses immediately
					if (getMap() != null) {
						// Builds item markers lettered from 'A' by index with the item's address
						// as snippet; only when a map is available.
						char itemNumber = START_VALUE;
						for (int i = 0; i < routingContainer.getItemsSize(); i++) {
							RoutingAddress a = routingContainer.getItem(i);

								MarkerOptions markerOptions = new MarkerOptions ();
								markerOptions.title(Character.toString(itemNumber));
								markerOptions.snippet(DnDListAdapter.convertAddressToString(a));
								markerOptions.draggable(true);
								markerOptions.position(new LatLng(a.getLatitude(), a.getLongitude()));
								markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(Character.toString(itemNumber))));
								mInitMarkers.add(markerOptions);
								itemNumber++;
						}
					}

					for (int x = 0 ; x < routingContainer.getItemsSize() ; x++) {
						// Leg results are keyed 2x+1 for the leg from item x to item x+1 (keys 1,
						// 3, 5 for three legs) and -1 for the leg closing a round tour; only
						// missing legs are requested. A failed request cancels the task, but in
						// this branch the loop still continues.
						RoutingResult res = routingContainer.getResult(x + x + 1);
						if (res == null) {
							if (x + 1 < routingContainer.getItemsSize()) {
								RoutingResult result = Routing.getRoutingGeometry(routingContainer.getItem(x), routingContainer.getItem(x+1), itemsWithEvent.contains(x), x);
								if (result != null) {
									routingContainer.putResult(x + x + 1, result);
								} else {
									this.cancel(false);
								}
							}
						}
					}

					// For a round tour the leg from the last item back to the first is fetched
					// only when key -1 has no result.
					RoutingResult res = routingContainer.getResult(-1);
					if (res == null) {
						if (routingContainer.isRoundTour()) {
							RoutingResult result = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize()-1), routingContainer.getItem(0));
							if (result!=null) {
								routingContainer.putResult(-1, result);
							}else{
								this.cancel(false);
							}
						}
					}
				}
				break;
			} // case: init
			case TYPE_UPDATE_NEW_OR_MOVED_ITEM: { // new or moved marker
				// Example: title "B" gives position 1; a new marker's title is the next free
				// letter, so its position equals the item count and the item is appended below.
				itemPosition = ((String)o[1]).charAt(0) - START_VALUE;

				Location location = (Location)o[2];
				Address a = null;
				try {
					// look up the address of the location
					List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses == null || addresses.size()==0) {
						throw new Exception("Empty result from geocorder");
					}
					a = addresses.get(0);
				} catch (Exception e) {
					e.printStackTrace();
					this.cancel(false);
					break;
				}

				boolean keepAddress = false;
				if (a != null) {
					Location result = new Location("TMP");
					result.setLatitude(a.getLatitude());
					result.setLongitude(a.getLongitude());
					// The geocoded address is kept only within 50 metres of the touched point;
					// farther off, an address at the exact coordinates, named by its lat/lon
					// string, is used so the item stays where the user placed it.
					if (result.distanceTo(location) <= 50) {
						keepAddress = true;
					} else {
						keepAddress = false;
					}
				}

				if (keepAddress == false) {
					// geocoder result is too far off, use the clicked location instead
					a = new Address(Locale.getDefault());
					a.setLatitude(location.getLatitude());
					a.setLongitude(location.getLongitude());
					a.setFeatureName(Routing.AddressToLatLonString(a));
					Log.d(getClass(), "Geocoder - not usefull");
				}

				// A valid index replaces that item; any other index, including one equal to the
				// item count, appends a new item.
				if (itemPosition>=0 && itemPosition < routingContainer.getItemsSize()) {
					routingContainer.setItem(itemPosition, RoutingAddress.convertAddress(a));
				} else {
					routingContainer.addItem(RoutingAddress.convertAddress(a));
				}

				// Left empty so onPostExecute adds only step markers and moves the existing item
				// marker instead of recreating item markers.
				mInitMarkers = new ArrayList<MarkerOptions>();

				// Requests every missing leg, stopping at the first failure because the loop
				// checks isCancelled.
				for (int x = 0 ; x < routingContainer.getItemsSize() ; x++){
					if (isCancelled()) {
						break;
					}

					if ((x+1)<routingContainer.getItemsSize()) {
						if (routingContainer.getResult(x + x + 1) == null) {
							RoutingResult result = Routing.getRoutingGeometry(routingContainer.getItem(x), routingContainer.getItem(x+1), itemsWithEvent.contains(x), x);
							if (result!=null) {
								routingContainer.putResult(x + x + 1, result);
							}else{
								this.cancel(false);
							}
						}
					}
				}

				if (!isCancelled()) {
					// Here and in the removal case the closing leg is fetched again whenever the
					// tour is round, even if a result exists, since the first or last item may
					// have changed.
					if (routingContainer.isRoundTour()) {
						RoutingResult result = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize()-1), routingContainer.getItem(0));
						if (result != null) {
							routingContainer.putResult(-1, result);
						} else {
							this.cancel(false);
						}
					}
				}
				break;
			} // case: moved
			case TYPE_UPDATE_REMOVED_ITEM: { // deleted marker
				int removeItemPosition = (Integer)o[1]; // position of removed item
				
				// delete from marker map
				routingContainer.removeItemFromMap(removeItemPosition);
				
				// draw markers
				mInitMarkers = new ArrayList<MarkerOptions>();
				if (getMap()!= null){
					for (int cnt=0; cnt<routingContainer.getItemsSize();cnt++){
						char itemNumber = START_VALUE;
						itemNumber += cnt;
						Address a = routingContainer.getItem(cnt);
						MarkerOptions markerOptions = new MarkerOptions ();
						markerOptions.title(Character.toString(itemNumber));
						markerOptions.snippet(DnDListAdapter.convertAddressToString(a));
						markerOptions.draggable(true);
						markerOptions.position(new LatLng(a.getLatitude(), a.getLongitude()));
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(Character.toString(itemNumber))));
						mInitMarkers.add(markerOptions);
					}
				}
				
				// Same missing-leg loop as for a moved item, skipping legs that already have a
				// result.
				for (int x = 0 ; x < routingContainer.getItemsSize() ; x++) {
					if (isCancelled()) {
						break;
					}
					if ((x+1) < routingContainer.getItemsSize()) {
						if (routingContainer.getResult(x + x + 1) != null) {
							continue;
						}
						RoutingResult result = Routing.getRoutingGeometry(routingContainer.getItem(x), routingContainer.getItem(x+1), itemsWithEvent.contains(x), x);
						if (result != null) {
							routingContainer.putResult(x + x + 1, result);
						} else {
							this.cancel(false);
						}
					}
				}
				if (!isCancelled()) {
					if (routingContainer.isRoundTour()) {
						RoutingResult result = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize()-1), routingContainer.getItem(0));
						if (result!=null) {
							routingContainer.putResult(-1, result);
						}else{
							this.cancel(false);
						}
					}
				}
				break;
			}
			}

			// Joins the geometry of all leg results unless cancelled; an empty string counts as no
			// geometry, so null steers onPostExecute to the branch that only clears polylines.
			if (!isCancelled()) {
				if (routingContainer.getResultSize() > 0) {
					RoutingResult[] result1 = routingContainer.getResultValues().toArray(new RoutingResult[routingContainer.getResultValues().size()]);
					String str = Routing.getTourGeometryString(result1);
					if (str.length() > 0) {
						return str;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled run is handled like onCancelled: progress bar hidden and an error toast
			// shown.
			if (isCancelled()){
				this.onCancelled();
			} else {
				// invalidate actionbar, so the save-button can be updated (shown or hidden)
				SherlockFragmentActivity activity = getSherlockActivity();
				// The activity is null once the fragment is detached, so the menu refresh is
				// skipped then.
				if (activity != null) {
					activity.supportInvalidateOptionsMenu();
				}
				// hide progressbar
				mProgressBar.setVisibility(View.INVISIBLE);

				// Nothing is drawn when the map is gone; the progress bar is already hidden above.
				if (getMap() != null) {
					switch (type) {
					case TYPE_INIT: {
						// mInitMarkers is non-null only when items existed, and then every marker
						// is removed and rebuilt from the prepared options.
						if (mInitMarkers != null) {
							for (Marker m : mMarkers.keySet()) {
								m.remove();
							}
							mMarkers.clear();

							// Step markers are built only when getPositionsOfOepnvItems is
							// non-empty; otherwise only item markers appear.
							if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
								Collection<RoutingResult> legs = routingContainer.getResultValues();

								// item counts legs in the order getResultValues yields them and is
								// used as the index of each leg's start item, so that order must
								// follow the route.
								int item = 0;
								// loop through routings
								for (RoutingResult legElement : legs) {
										// get the routings steps
										ArrayList<RoutingResult.Step> steps = legElement.getRoutes().get(0).getLegs().get(0).getSteps();
										// loop through the steps of a routing step and build up
										// markerOptions
										int count = 0;
										for (RoutingResult.Step step : steps) {
											MarkerOptions markerOptions = new MarkerOptions();
											String travelModeText = step.getTravelLine();
											if (travelModeText == null || travelModeText.equals("")) {
												travelModeText = Routing.getTravelModeFromNetwork();
											}
											// The surrounding spaces mark this as a step marker:
											// countItemMarkers, onMarkerDeleted and the update
											// redraw all test for the leading space.
											markerOptions.title(" " + travelModeText + " ");
											markerOptions.anchor(0.05f, 0.05f);
											String from = null;
											String to = null;
											// The first step starts at the leg's start address and
											// the last step ends at the next item, or item 0 for
											// the final leg; a single-step leg only gets the
											// start. Ends still unset come from the step's
											// getMentzInfo names.
											if (count == 0) {
												// first step so from = start of the routing item
												from = DnDListAdapter.convertAddressToString(routingContainer.getItem(item));
											} else {
												if (count == (steps.size()-1)) {
													// last step so to = end of the routing item
													// except if round tour
													if (item+1 >= legs.size()) {
														to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
													} else {
														to = DnDListAdapter.convertAddressToString(routingContainer.getItem(item+1));
													}
												}
											}
											if (step.getMentzInfo() != null) {
												if (from == null) {
													from = step.getMentzInfo().getFrom().getName();
												}
												if (to == null) {
													to = step.getMentzInfo().getTo().getName();
												}
												markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + from + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + to);
											} else {
												// Without getMentzInfo the snippet names the whole
												// leg, wrapping to item 0 when item is the last one.
												if (item+1 >= routingContainer.getItemsSize()) {
													markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + DnDListAdapter.convertAddressToString(routingContainer.getItem(item)) + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " +DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
												} else {
													markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + DnDListAdapter.convertAddressToString(routingContainer.getItem(item)) + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " +DnDListAdapter.convertAddressToString(routingContainer.getItem(item+1)));
												}
											}
											markerOptions.draggable(false);
											markerOptions.position(step.getStartLocation().getLatLng());
											Log.d(getClass(), "TravelMode: " + step.getTravelMode());
											// -1 means no drawable for this travel mode; the icon
											// then falls back to the selected travel mode
											// drawable, while -1 is still stored in colors for the
											// polyline colour.
											int drawable = Routing.getTravelModeDrawable(step.getTravelMode());
											colors.add(drawable);
											if (drawable == -1)
												markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), Routing.getSelectedTravelModeDrawable())));
											else
												markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawable)));
											mInitMarkers.add(markerOptions);

											count++;
										}

									item++;
								}
							}

							// Adds the prepared options to the map and records each marker; the
							// list is cleared so the same options are not added twice.
							for (MarkerOptions markerOption : mInitMarkers) {
								mMarkers.put(getMap().addMarker(markerOption), null);
							}

							mInitMarkers.clear();
						}
						break;
					}
					case TYPE_UPDATE_NEW_OR_MOVED_ITEM: {
						// Replace placeholder marker - either add or change title and position
						Address a = null;
						// check if item exists
						if (itemPosition > -1 && routingContainer.getItemsSize() > itemPosition) {
							a = routingContainer.getItem(itemPosition);
						} else {
							Log.e(getClass(), "asked for itemPosition " + itemPosition + ", but only " + routingContainer.getItemsSize() + " items are available");
						}

						// Example: itemPosition 2 gives 'C', the title of the marker this update
						// belongs to.
						char itemNumber = START_VALUE;
						itemNumber += itemPosition;
						Set<Marker> keys = mMarkers.keySet();
						for (Marker k : keys) {
							if (k.getTitle().equals(Character.toString(itemNumber))) {
								if (a != null) {
									k.setSnippet(DnDListAdapter.convertAddressToString(a));
									k.setPosition(new LatLng(a.getLatitude(), a.getLongitude()));
								}
							}
							// remove all route markers
							if (k.getTitle().equals("") || k.getTitle().startsWith(" ")) {
								k.remove();
							}
						}

						// This list is the empty one made in doInBackground, so only step markers
						// are built, as in the init case.
						if (mInitMarkers != null) {
							if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
								Collection<RoutingResult> legs = routingContainer.getResultValues();

								int item = 0;
								// loop through routings
								for (RoutingResult legElement : legs) {
										// get the routings steps
										ArrayList<RoutingResult.Step> steps = legElement.getRoutes().get(0).getLegs().get(0).getSteps();
										// loop through the steps of a routing step and build up
										// markerOptions
										int count = 0;
										for (RoutingResult.Step step : steps) {
											MarkerOptions markerOptions = new MarkerOptions();
											String travelModeText = step.getTravelLine();
											if (travelModeText == null || travelModeText.equals("")) {
												travelModeText = Routing.getTravelModeFromNetwork();
											}
											markerOptions.title(" " + travelModeText + " ");
											markerOptions.anchor(0.05f, 0.05f);
											String from = null;
											String to = null;
											if (count == 0) {
												// first step so from = start of the routing item
												from = DnDListAdapter.convertAddressToString(routingContainer.getItem(item));
											} else {
												if (count == (steps.size()-1)) {
													// last step so to = end of the routing item
													// except if round tour
													if (item+1 >= legs.size()) {
														to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
													} else {
														to = DnDListAdapter.convertAddressToString(routingContainer.getItem(item+1));
													}
												}
											}
											if (step.getMentzInfo() != null) {
												if (from == null) {
													from = step.getMentzInfo().getFrom().getName();
												}
												if (to == null) {
													to = step.getMentzInfo().getTo().getName();
												}
												markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + from + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + to);
											} else {
												if (item+1 >= routingContainer.getItemsSize()) {
													markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + DnDListAdapter.convertAddressToString(routingContainer.getItem(item)) + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " +DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
												} else {
													markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + DnDListAdapter.convertAddressToString(routingContainer.getItem(item)) + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " +DnDListAdapter.convertAddressToString(routingContainer.getItem(item+1)));
												}
											}
											markerOptions.draggable(false);
											markerOptions.position(step.getStartLocation().getLatLng());
											Log.d(getClass(), "TravelMode: " + step.getTravelMode());
											int drawable = Routing.getTravelModeDrawable(step.getTravelMode());
											colors.add(drawable);
											if (drawable == -1)
												markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), Routing.getSelectedTravelModeDrawable())));
											else
												markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawable)));
											mInitMarkers.add(markerOptions);

											count++;
										}

									item++;
								}
							}

							for (MarkerOptions markerOption : mInitMarkers) {
								mMarkers.put(getMap().addMarker(markerOption), null);
							}

							mInitMarkers.clear();
						}
						break;
					}
					case TYPE_UPDATE_REMOVED_ITEM: {
						
						// clear map
						for (Marker m : mMarkers.keySet()) {
							m.remove();
						}
						mMarkers.clear();
						
						if (mInitMarkers != null) {
							if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
								Collection<RoutingResult> legs = routingContainer.getResultValues();

								int item = 0;
								// loop through routings
								for (RoutingResult legElement : legs) {
										// get the routings steps
										ArrayList<RoutingResult.Step> steps = legElement.getRoutes().get(0).getLegs().get(0).getSteps();
										// loop through the steps of a routing step and build up
										// markerOptions
										int count = 0;
										for (RoutingResult.Step step : steps) {
											MarkerOptions markerOptions = new MarkerOptions();
											String travelModeText = step.getTravelLine();
											if (travelModeText == null || travelModeText.equals("")) {
												travelModeText = Routing.getTravelModeFromNetwork();
											}
											markerOptions.title(" " + travelModeText + " ");
											markerOptions.anchor(0.05f, 0.05f);
											String from = null;
											String to = null;
											if (count == 0) {
												// first step so from = start of the routing item
												from = DnDListAdapter.convertAddressToString(routingContainer.getItem(item));
											} else {
												if (count == (steps.size()-1)) {
													// last step so to = end of the routing item
													// except if round tour
													if (item+1 >= legs.size()) {
														to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
													} else {
														to = DnDListAdapter.convertAddressToString(routingContainer.getItem(item+1));
													}
												}
											}
											if (step.getMentzInfo() != null) {
												if (from == null) {
													from = step.getMentzInfo().getFrom().getName();
												}
												if (to == null) {
													to = step.getMentzInfo().getTo().getName();
												}
												markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + from + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + to);
											} else {
												if (item+1 >= routingContainer.getItemsSize()) {
													markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + DnDListAdapter.convertAddressToString(routingContainer.getItem(item)) + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " +DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
												} else {
													markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + DnDListAdapter.convertAddressToString(routingContainer.getItem(item)) + "\n" + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " +DnDListAdapter.convertAddressToString(routingContainer.getItem(item+1)));
												}
											}
											markerOptions.draggable(false);
											markerOptions.position(step.getStartLocation().getLatLng());
											Log.d(getClass(), "TravelMode: " + step.getTravelMode());
											int drawable = Routing.getTravelModeDrawable(step.getTravelMode());
											colors.add(drawable);
											if (drawable == -1)
												markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), Routing.getSelectedTravelModeDrawable())));
											else
												markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawable)));
											mInitMarkers.add(markerOptions);

											count++;
										}

									item++;
								}
							}

							for (MarkerOptions markerOption : mInitMarkers) {
								mMarkers.put(getMap().addMarker(markerOption), null);
							}

							mInitMarkers.clear();
						}
						break;
					}
					}

					// remove all polylines
					if (result != null) {
						// remove current polylines
						for (Polyline p : mPolylines) {
							p.remove();
						}

						// set new polylines
						String[] routeItems = result.split(" ");
						if (routingContainer.getPositionsOfOepnvItems().size()>0) {
							// Each entry of stepSizes is an end index into routeItems for one
							// coloured line. Example: sizes 3 and 6 draw points 0 to 2 in the
							// first line, stepSize becomes 2, and the second line draws points 2
							// to 5, so consecutive lines share a point.
							ArrayList<Integer> stepSizes = Routing.getRoutingStepSizes(routingContainer);
							int stepSize = 0;
							for (int cnt = 0; cnt < stepSizes.size(); cnt++) {
								PolylineOptions polylines = new PolylineOptions();
								polylines.zIndex(2);
								polylines.color(Routing.getPolyLineColor(colors.get(cnt)));
								for (int i = stepSize; i < stepSizes.get(cnt); i++) {
									String item = routeItems[i];
									String[] coos = item.split(",");
									double lat = Double.valueOf(coos[1]);
									double lon = Double.valueOf(coos[0]);

									minLatitude = minLatitude > lat ? lat : minLatitude;
									maxLatitude = maxLatitude < lat ? lat : maxLatitude;
									minLongitude = minLongitude > lon ? lon : minLongitude;
									maxLongitude = maxLongitude < lon ? lon : maxLongitude;

									polylines.add(new LatLng(lat, lon));
									// the next step starts at the last point of this one
									stepSize = i;
								}
								mPolylines.add(getMap().addPolyline(polylines));
							}
						} else {
							// Without such items the whole route is one semi-transparent red line.
							PolylineOptions polylines = new PolylineOptions();
							polylines.zIndex(2);
							polylines.color(Color.argb(200, 255, 50, 50));

							for (int i = 0; i < routeItems.length; i++) {
								String item = routeItems[i];
								String[] coos = item.split(",");

								double lat = Double.valueOf(coos[1]);
								double lon = Double.valueOf(coos[0]);

								minLatitude = minLatitude > lat ? lat : minLatitude;
								maxLatitude = maxLatitude < lat ? lat : maxLatitude;
								minLongitude = minLongitude > lon ? lon : minLongitude;
								maxLongitude = maxLongitude < lon ? lon : maxLongitude;

								polylines.add(new LatLng(lat, lon));
							}
							mPolylines.add(getMap().addPolyline(polylines));
						}

						// After adding or moving a point the camera only pans to that item,
						// keeping the zoom; other types fit the route bounds with 20 pixels
						// padding, skipped when the activity is finishing.
						if (type == TYPE_UPDATE_NEW_OR_MOVED_ITEM) {
							if (itemPosition < routingContainer.getItemsSize()) {
								Address a = routingContainer.getItem(itemPosition);
								getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(a.getLatitude(), a.getLongitude())));
							}
						} else {
							if (activity != null && !activity.isFinishing()) {
								DimensionUtils.DisplaySize size = DimensionUtils.getDisplaySize(getActivity());
								getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude),
										new LatLng(maxLatitude, maxLongitude)), size.getScreenWidth(),
										size.getScreenHeight(), 20));
							}
						}
					} else {
						// remove current polylines
						for (Polyline p : mPolylines) {
							p.remove();
						}
						// With no geometry and exactly one marker, the camera zooms to level 15 on
						// that marker.
						if (mMarkers.size() == 1) {
							Set<Marker> keys = mMarkers.keySet();
							for (Marker k : keys) {
								getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(k.getPosition().latitude, k.getPosition().longitude), 15));
								break;
							}
						}
					}
					
					// Elevation profile and info bar are refreshed after every run that reaches
					// the map.
					mMapFragment.enableElevationProfileFragment(routingContainer);
					
					showRoutingInfoBar();
				}
			}

		}

		@Override
		protected void onCancelled() {
			// hide progressbar
			mProgressBar.setVisibility(View.INVISIBLE);
			
			int errorMessage;
			if (!NetworkUtils.isNetworkAvailable()) {
				errorMessage = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
			} else {
				if (Routing.getSelectedRoutingNetwork() == RoutingNetwork.LiftsAndPists) {
					errorMessage = R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_;
				} else {
					errorMessage = R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
				}
			}

			
			// The toast needs an attached activity, so nothing is shown after the fragment is
			// detached.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		}

	}


}
