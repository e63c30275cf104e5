/*
 * A retained fragment with no UI that holds two waypoints, A and B. It turns each waypoint into a
 * map marker in a background task, and once both waypoints are set it asks for a route in another
 * background task. Results go to the host activity through AToBRoutingListener. Control runs
 * setA/setB → setWaypoint → GeocodingTask → setGeocodedResult → RoutingTask → applyRoute.
 * resolveAddress first turns free text into a RoutingAddress, possibly through a chooser dialog,
 * and then feeds it to setA/setB. Because the instance is retained, the waypoint, marker and route
 * state outlives activity recreation, and loadWaypointsAndRoute replays it to the newly attached
 * listener.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.Geocoder;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.maps.MapGeocodingInput;
import de.mirorix.maps.MapGeocodingResult;
import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.routing.RoutingResult;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AToBBackendFragment extends SherlockFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance lets the arrays and the cached route survive configuration changes.
		// onAttach re-binds mListener to the new activity.
		setRetainInstance(true);

		// Index 0 is waypoint A and index 1 is waypoint B. RoutingTask reads them in that order as
		// start and end.
		mWaypoints = new RoutingAddress[2];
		mGeocodedWaypoints = new MapGeocodingResult[2];

		// While false, initWithCurrentPosition may fill A from the device location. The first
		// setWaypoint call sets it to true for good.
		mIsModified = false;
	}
	
	// ================================================================================
	// Interfaces
	// ================================================================================

	public interface AToBRoutingListener {
		public void onMapRefreshRequested();

		public void onNewWaypointRequested(RoutingAddress routingAddress);

		public void onWaypointChangeRequested(RoutingAddress address,
				String letter);

		public void onWaypointDeletionRequested(String letter);

		public void applyGeocodedWaypoints(MapGeocodingResult[] waypoints);

		public void applyRoute(MapRoutingResult routingResult);

		public void showProgress(boolean show);
	}

	// ================================================================================
	// Members
	// ================================================================================

	private AToBRoutingListener mListener;
	private RoutingAddress[] mWaypoints;
	private MapGeocodingResult[] mGeocodedWaypoints;
	private MapRoutingResult mRoutingResult;
	private GeocodingTask mGeocodingTask;
	private RoutingTask mRoutingTask;
	private StringGeocodingTask mStringGeocodingTask;
	private boolean mIsModified;

	// ================================================================================
	// Lifecycle
	// ================================================================================

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener, so a wrong host fails right at attach
			// time.
			mListener = (AToBRoutingListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AToBRoutingListener");
		}
	}

	@Override
	public void onDetach() {
		// Task callbacks that arrive while no activity is attached see null here and skip every UI
		// call.
		mListener = null;
		super.onDetach();
	}

	// ================================================================================
	// Getters
	// ================================================================================

	public MapRoutingResult getRoutingResult() {
		return mRoutingResult;
	}

	// ================================================================================
	// Public Interface
	// ================================================================================

	public boolean isInProgress() {
		// A task counts only while its status is RUNNING. A task dropped by detachTasks is no
		// longer referenced, so it is not counted even if it is still working.
		return (mStringGeocodingTask != null && mStringGeocodingTask.getStatus() == AsyncTask.Status.RUNNING)
				|| (mGeocodingTask != null && mGeocodingTask.getStatus() == AsyncTask.Status.RUNNING)
				|| (mRoutingTask != null && mRoutingTask.getStatus() == AsyncTask.Status.RUNNING);
	}

	public void loadWaypointsAndRoute() {
		if (mListener != null) {
			// This runs first so that, before any user change, A becomes the current position.
			// That starts a new geocode and clears mRoutingResult, so the two pushes below may
			// carry older markers and a null route.
			initWithCurrentPosition();

			mListener.applyGeocodedWaypoints(mGeocodedWaypoints);

			mListener.applyRoute(mRoutingResult);
		}
	}

	public void setNewWaypoint(RoutingAddress address) {
		// A is filled first, and after that every new waypoint overwrites B. Example: three map
		// taps give A, then B, then a replacement for B.
		if (mWaypoints[0] == null) {
			setA(address);
		} else {
			setB(address);
		}
	}

	public void setA(RoutingAddress address) {
		setWaypoint(0, address, "A");
	}

	public void setB(RoutingAddress address) {
		setWaypoint(1, address, "B");
	}

	public void resolveAddress(final String tag, String address) {
		if (mListener != null) {
			mListener.showProgress(false);
		}

		IStringGeocodingListener listener = new IStringGeocodingListener() {
			@Override
			public void onGeocodingResultReceived(RoutingAddress result) {
				// Any tag other than "A" goes to B.
				if (tag.equals("A")) {
					setA(result);
				} else {
					setB(result);
				}
			}
		};
		mStringGeocodingTask = new StringGeocodingTask(getSherlockActivity(), listener);
		mStringGeocodingTask.executeWrapped(1, address);
	}

	public void setGeocodedResult(int index, MapGeocodingResult result) {
		// The index is 0 or 1. The stored value is null when a waypoint has been cleared, which
		// removes its marker on the next push.
		mGeocodedWaypoints[index] = result;
		if (mListener != null) {
			mListener.applyGeocodedWaypoints(mGeocodedWaypoints);
		}

		// Routing starts only when both raw waypoints in mWaypoints are present, not when both
		// geocoded entries are. The addresses as set are what get routed.
		if (mWaypoints[0] != null && mWaypoints[1] != null) {
			// we can also visualize the route
			if (mListener != null) {
				mListener.showProgress(true);
			}

			// request routing
			IRoutingListener routingListener = new IRoutingListener() {
				@Override
				public void onRoutingResultReceived(MapRoutingResult result) {
					// The route is cached for getRoutingResult and loadWaypointsAndRoute. It is
					// null after a failure, because RoutingTask.onCancelled delivers null.
					mRoutingResult = result;

					// hands route over to current listeners
					if (mListener != null) {
						mListener.showProgress(false);
						mListener.applyRoute(result);
					}
				}
			};
			mRoutingTask = new RoutingTask(routingListener);
			// The array is passed as varargs, so doInBackground gets params[0] = A and params[1] =
			// B.
			mRoutingTask.executeWrapped(mWaypoints);
		}
	}

	// ================================================================================
	// Private Methods
	// ================================================================================

	/**
	 * As long as no waypoint has been set yet, the current position is
	 * retrieved and used as start point.
	 */
	private void initWithCurrentPosition() {
		// wants to bring up the device current position, if
		// we are not using a custom start point
		if (!mIsModified) {
			// This is a static, shared location. If it is null, nothing is set and mIsModified
			// stays false, so a later loadWaypointsAndRoute tries again.
			if (LocationManagement.CURRENT_LOCATION != null) {
				RoutingAddress tmpA = new RoutingAddress(Locale.getDefault());

				tmpA.setLatitude(LocationManagement.CURRENT_LOCATION
						.getLatitude());
				tmpA.setLongitude(LocationManagement.CURRENT_LOCATION
						.getLongitude());
				tmpA.setFeatureName(getString(R.string.Aktuelle_Position));

				setA(tmpA);
			}
		}
	}

	/**
	 * All setA / setB methods end up here. The waypoint is stored in an address array and it's geocoding and routing is currently performed in this fragment.
	 */
	private void setWaypoint(final int index, RoutingAddress address,
			final String letter) {
		// Clearing a waypoint (address null) also counts as a change, so the current position
		// never refills A afterwards.
		mIsModified = true;

		// stalls old tasks if the point is modified. This is important since
		// our callback methods are still holding references to this fragment
		// and activity (MEMORY LEAK)
		detachTasks();
		// Any route in hand is stale once a waypoint changes. It is dropped before the new geocode
		// starts.
		mRoutingResult = null;

		// The address is stored before the task starts, because the task input is read back from
		// mWaypoints[index].
		mWaypoints[index] = address;

		if (address != null) {
			// The callback captures index, so a result lands in the slot it was started for. A
			// null result, after failure or cancellation, only hides progress and leaves that
			// slot's previous marker in place.
			IGeocodingListener listener = new IGeocodingListener() {

				@Override
				public void onGeocodingResultReceived(MapGeocodingResult result) {
					if (mListener != null) {
						mListener.showProgress(false);
					}
					if (result != null) {
						setGeocodedResult(index, result);
					}
				}
			};

			mGeocodingTask = new GeocodingTask(getSherlockActivity(), listener);
			// The letter becomes the marker title and icon label. AToBMapFragment sends the marker
			// title back as the letter in its change and deletion requests.
			mGeocodingTask.executeWrapped(new MapGeocodingInput(
					mWaypoints[index], letter));

			if (mListener != null) {
				mListener.showProgress(true);
			}
		} else {
			// Clearing a slot pushes the updated markers and a null route. No routing starts,
			// because one slot is now empty.
			setGeocodedResult(index, null);
			if (mListener != null) {
				mListener.applyRoute(null);
			}
		}
	}

	/**
	 * Each task only loses its listener and keeps running in the background. Its result is then
	 * dropped, and the reference is cleared so isInProgress ignores it.
	 */
	private void detachTasks() {
		if (mStringGeocodingTask != null) {
			mStringGeocodingTask.detach();
			mStringGeocodingTask = null;
		}
		if (mGeocodingTask != null) {
			mGeocodingTask.detach();
			mGeocodingTask = null;
		}
		if (mRoutingTask != null) {
			mRoutingTask.detach();
			mRoutingTask = null;
		}
		if (mListener != null) {
			mListener.showProgress(false);
		}
	}

	/**
	 * Turns the address list from GeocoderTask into one RoutingAddress. A null list or an empty
	 * list shows a toast, several entries show a chooser dialog, and a single entry is applied
	 * directly.
	 */
	private class StringGeocodingTask extends GeocoderTask {
		private Context mContext;
		private IStringGeocodingListener mListener;

		public StringGeocodingTask(Activity activity,
				IStringGeocodingListener listener) {
			super(activity);

			mContext = activity;
			mListener = listener;
		}

		public void detach() {
			// Once detached, a selection or result is dropped in applyAddress.
			mListener = null;
		}

		@Override
		protected void onPostExecuteWrapped(final List<Address> addresses) {
			// A null list counts as a service failure. The network check picks between the
			// "service unavailable" message and the "check connection" message.
			if (addresses == null) {
				int message = NetworkUtils.isNetworkAvailable() ? R.string.Der_Google_Geocoding_Service_ist_gerade_nicht_verfuegbar
						: R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
				// geocoding service was not available
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			} else if (addresses.size() > 1) {
				// multiple results available
				ArrayList<CharSequence> listResults = new ArrayList<CharSequence>();
				for (int i = 0; i < addresses.size(); i++) {
					Address address = addresses.get(i);
					// Entries with a null or empty feature name are removed in place, and i is
					// stepped back so the shifted next entry is not skipped. Example: for [X,
					// Y(empty), Z], Y is removed at i=1, i returns to 1, and Z is checked next.
					// This keeps addresses aligned with the dialog items, so addresses.get(item)
					// matches the tapped row.
					if (address.getFeatureName() != null
							&& !address.getFeatureName().equals("")) {
						listResults.add(DnDListAdapter
								.convertAddressToString(address));
					} else {
						addresses.remove(address);
						i--;
					}
				}

				CharSequence[] results = new CharSequence[listResults.size()];
				for (int i = 0; i < results.length; i++) {
					results[i] = listResults.get(i);
				}
				// ask the user which one is correct

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.Wegpunkt_auswaehlen);
				builder.setItems(results, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						Address foundAddress = addresses.get(item);
						applyAddress(foundAddress);
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
			} else if (addresses.size() == 1) {
				// we have exactly one address found: process it
				Address foundAddress = addresses.remove(0);
				applyAddress(foundAddress);
			} else {
				// no results
				Toast.makeText(mContext,
						R.string.Die_Suche_war_leider_erfolglos, Toast.LENGTH_LONG)
						.show();
			}
		}

		private void applyAddress(Address foundAddress) {
			RoutingAddress waypoint = RoutingAddress
					.convertAddress(foundAddress);

			if (mListener != null) {
				mListener.onGeocodingResultReceived(waypoint);
			}
		}
	}

	// ================================================================================
	// Used Interfaces
	// ================================================================================

	private interface IRoutingListener {
		public void onRoutingResultReceived(MapRoutingResult result);
	}

	private interface IStringGeocodingListener {
		public void onGeocodingResultReceived(RoutingAddress result);
	}

	private interface IGeocodingListener {
		public void onGeocodingResultReceived(MapGeocodingResult result);
	}

	// ================================================================================
	// Privately used classes
	// ================================================================================

	private class GeocodingTask extends
			AsyncTask<MapGeocodingInput, Void, MapGeocodingResult> {

		/**
		 * GeocodingTask builds a draggable, lettered marker for one waypoint off the UI thread,
		 * reverse-geocoding the point first when the waypoint asks for an update.
		 */
		private Geocoder mGeocoder;
		private IGeocodingListener mListener;
		private MapGeocodingResult mResult;

		public GeocodingTask(Context context, IGeocodingListener listener) {
			mGeocoder = new Geocoder(context);
			mListener = listener;
		}

		public void executeWrapped(MapGeocodingInput... param) {
			// From Honeycomb on, plain execute runs tasks one after another. The thread pool
			// executor lets this task run alongside the routing and string tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				execute(param);
			}
		}

		public void detach() {
			mListener = null;
		}

		@Override
		protected MapGeocodingResult doInBackground(MapGeocodingInput... params) {
			MapGeocodingResult result = null;
			RoutingAddress waypoint = null;

			// Only the first input is used.
			MapGeocodingInput input = params[0];
			if (input != null) {
				waypoint = input.getAddress();
			}

			if (waypoint != null) {
				MarkerOptions coords = new MarkerOptions();
				coords.title(input.getLetter());
				coords.draggable(true);
				coords.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory
						.newRoutingMarkerIcon(input.getLetter())));

				// A waypoint without the update flag is used as it is. Points tapped or dragged on
				// the map set the flag in AToBMapFragment.
				if (!waypoint.needsUpdate()) {
					coords.snippet(DnDListAdapter
							.convertAddressToString(waypoint));
					coords.position(new LatLng(waypoint.getLatitude(), waypoint
							.getLongitude()));
					result = new MapGeocodingResult(waypoint, coords);
				} else {
					// On geocoder failure this returns the unchanged waypoint after cancelling the
					// task, so a marker is built but never delivered.
					waypoint = performGeocodeUpdate(waypoint);

					if (waypoint != null) {
						coords.snippet(DnDListAdapter
								.convertAddressToString(waypoint));
						coords.position(new LatLng(waypoint.getLatitude(),
								waypoint.getLongitude()));
						result = new MapGeocodingResult(waypoint, coords);
					}					
				}
			}

			return result;
		}

		private RoutingAddress performGeocodeUpdate(RoutingAddress current) {
			Location tmp = new Location("tmp");
			tmp.setLatitude(current.getLatitude());
			tmp.setLongitude(current.getLongitude());

			// get geocoded correct location
			boolean isUseful = false;

			Address result = null;

			try {
				// At most one address is requested.
				List<Address> addresses = mGeocoder.getFromLocation(
						tmp.getLatitude(), tmp.getLongitude(), 1);

				if (addresses != null && addresses.size() != 0) {
					result = addresses.get(0);
				} else {
					// An empty answer is turned into an exception so it shares the failure path
					// below.
					throw new Exception("Empty result from geocoder");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// Once cancelled, the result is not delivered. onCancelled shows an error and
				// passes null, so the slot keeps its old marker.
				cancel(false);				
				return current;
			}

			if (result != null) {
				Location tmp2 = new Location("tmp");
				tmp2.setLatitude(result.getLatitude());
				tmp2.setLongitude(result.getLongitude());
				// The geocoded address is accepted only within 50 m of the tapped point
				// (distanceTo returns metres). Example: an address 120 m away is rejected and
				// replaced by a plain address at the tapped coordinates.
				isUseful = tmp2.distanceTo(tmp) <= 50;
			}
			
			if (!isUseful) {
				result = new Address(Locale.getDefault());
				result.setLatitude(tmp.getLatitude());
				result.setLongitude(tmp.getLongitude());
				result.setFeatureName(Routing.AddressToLatLonString(result));
				Log.d(this.getClass(), "Geocoder - not useful");
			}
			
			// A useful result moves the waypoint to the geocoder's coordinates, not the tapped
			// ones.
			current = RoutingAddress.convertAddress(result);

			return current;
		}

		@Override
		protected void onPostExecute(MapGeocodingResult result) {
			if (isCancelled()) {
				onCancelled();
			} else {
				mResult = result;
				if (mListener != null) {
					mListener.onGeocodingResultReceived(mResult);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// The message is chosen in order: no network gives the connection error, the
			// LiftsAndPists network gives the ski-area-only message, and anything else gives the
			// "no result" message.
			int message = !NetworkUtils.isNetworkAvailable() ? R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_
					: Routing.getSelectedRoutingNetwork() == RoutingNetwork.LiftsAndPists ? R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_
							: R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

			if (mListener != null) {
				mListener.onGeocodingResultReceived(null);
			}
		}
	}

	/**
	 * RoutingTask computes the route between A and B in the background and hands back a
	 * MapRoutingResult, or null.
	 */
	private class RoutingTask extends
			AsyncTask<RoutingAddress, Void, MapRoutingResult> {
		private IRoutingListener mListener;

		public RoutingTask(IRoutingListener listener) {
			mListener = listener;
		}

		public void executeWrapped(RoutingAddress... param) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				execute(param);
			}
		}

		public void detach() {
			mListener = null;
		}

		@Override
		protected MapRoutingResult doInBackground(RoutingAddress... params) {
			RoutingAddress start = params[0];
			RoutingAddress end = params[1];

			MapRoutingResult result = null;

			if (start != null && end != null) {
				RoutingResult routingResult = Routing
						.getRoutingGeometryWithCrossings(start, end);
				if (routingResult == null) {
					// A null routing result cancels the task. onCancelled then passes null, which
					// clears the cached route and the map route and shows an error message.
					cancel(false);
				} else {
					result = new MapRoutingResult(new RoutingAddress[] { start,
							end }, routingResult);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(MapRoutingResult result) {
			if (isCancelled()) {
				onCancelled();

			} else {
				if (mListener != null) {
					// The result can still be null without cancellation, when either endpoint is
					// null.
					mListener.onRoutingResultReceived(result);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// The listener is told first, so progress and the route are cleared even if no toast
			// can be shown.
			if(mListener != null) {
				mListener.onRoutingResultReceived(null);
			}
			
			int message = !NetworkUtils.isNetworkAvailable() ? R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_
					: Routing.getSelectedRoutingNetwork() == RoutingNetwork.LiftsAndPists ? R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_
							: R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
			// getActivity() is null once the fragment is detached, and the toast is then skipped.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
	}

}
