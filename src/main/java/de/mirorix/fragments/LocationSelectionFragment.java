/*
 * Lets the user pick a routing location in one of three ways: typing a place to geocode, taking
 * the current position, or asking the host activity to open a map. Each chosen point becomes a
 * RoutingAddress passed to the host through the nested listener, which onAttach requires and
 * onDetach clears. Typed text goes to an asynchronous geocoder task whose result selects a single
 * hit, offers a pick list for several, or shows a toast. Current position uses the last known
 * location if there is one; otherwise a cancellable progress dialog waits for a GPS fix, and the
 * fragment unregisters from LocationManagement on the fix, on cancel or on destroy.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.utils.NetworkUtils;
import de.mirorix.views.ADACSelectionView;
import de.mirorix.views.ListButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationSelectionFragment extends SherlockFragment implements LocationManagement.OnNewLocationListener {

	public interface ILocationSelectionListener {
		public void onOpenMapRequested();

		public void onLocationSelected(RoutingAddress location);
	}

	public static final String OPEN_MAP_REQUEST_KEY = "openmaprequest";

	/**
	 * onCreateView reads this key from the arguments, but newInstance does not set it, so a caller
	 * wanting custom open-map text adds it to the arguments itself.
	 */
	public static final String OPEN_MAP_TEXT_RESID_KEY = "openmaptext";
	private static final String BUNDLE_ADAC_LAYOUT_KEY = "adac_layout";

	private ILocationSelectionListener mListener;

	private EditText mLocationEdit;
	private View mOpenMapButton;
	private View mCurrentPositionButton;

	/**
	 * Set only once a GPS wait has started; onNewGPSLocation checks whether it is still showing to
	 * decide if a fix is still wanted.
	 */
	private ProgressDialog mGpsProgressDialog;

	private boolean mUseAdacLayout;

	public static LocationSelectionFragment newInstance(boolean useAdacLayout) {
		final LocationSelectionFragment f = new LocationSelectionFragment();

		final Bundle args = new Bundle();
		args.putBoolean(BUNDLE_ADAC_LAYOUT_KEY, useAdacLayout);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		if (getArguments() != null) {
			// A missing key means the standard layout.
			mUseAdacLayout = getArguments().getBoolean(BUNDLE_ADAC_LAYOUT_KEY, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both layouts must contain the three ids looked up below, or the listener setup fails on
		// a null view.
		final View view = inflater
				.inflate(mUseAdacLayout ? R.layout.location_selection_fragment_adac : R.layout.location_selection_fragment,
					container, false);

		mLocationEdit = (EditText) view.findViewById(R.id.location_selection_location_edit);
		mOpenMapButton = view.findViewById(R.id.location_selection_open_map);
		mCurrentPositionButton = view.findViewById(R.id.location_selection_current_position);

		mLocationEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						searchLocation();
					}
				}
				// Returning false lets the edit text still handle the key itself after the search
				// starts.
				return false;
			}
		});

		mOpenMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onOpenMapRequested();
				}
			}
		});

		mCurrentPositionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				useCurrentPosition();
			}
		});

		if (getArguments() != null) {
			// getInt returns 0 for a missing key, so the check skips it. The text is applied only
			// to a ListButton or an ADACSelectionView; any other view keeps its layout text.
			int openMapTextResId = getArguments().getInt(OPEN_MAP_TEXT_RESID_KEY);
			if (openMapTextResId > 0) {
				if (mOpenMapButton instanceof ListButton) {
					((ListButton) mOpenMapButton).setText(getActivity().getString(openMapTextResId));
				} else if (mOpenMapButton instanceof ADACSelectionView) {
					((ADACSelectionView) mOpenMapButton).setSelectionText(getActivity().getString(
							openMapTextResId));
				}
			}
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ILocationSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ILocationSelectionListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Unregistering here stops a fix that arrives after destruction from reaching this
		// fragment.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

	private void applyWayPoint(final RoutingAddress wayPoint) {
		// A null point is ignored, and so is any selection made after detach.
		if (wayPoint != null && mListener != null) {
			mListener.onLocationSelected(wayPoint);
		}
	}

	// ***** location stuff ********//

	private void searchLocation() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden even when the field is empty and no search follows.
		imm.hideSoftInputFromWindow(mLocationEdit.getWindowToken(), 0);

		if (mLocationEdit.getText().length() > 0) {
			// Empty text starts no task; otherwise the arguments 1 and the text go to the geocoder
			// task.
			new MyGeocoderTask(getActivity()).execute(1, mLocationEdit.getText().toString());
		}
	}

	private void useCurrentPosition() {
		RoutingAddress currentPosition = null;
		// The static last known location is used at once, without waiting for a new fix.
		if (LocationManagement.CURRENT_LOCATION != null) {
			currentPosition = new RoutingAddress(Locale.getDefault());
			currentPosition.setLatitude(LocationManagement.CURRENT_LOCATION.getLatitude());
			currentPosition.setLongitude(LocationManagement.CURRENT_LOCATION.getLongitude());
			currentPosition.setFeatureName(getString(R.string.Aktuelle_Position));
			applyWayPoint(currentPosition);
		} else {
			if (LocationManagement.instance().isGpsProviderEnabled()) {
				// The dialog is indeterminate and cancellable; cancelling unregisters, so a later
				// fix is not applied.
				mGpsProgressDialog = ProgressDialog.show(getActivity(), "",
						getString(R.string._GPS_wird_abgefragt___), true, true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								LocationManagement.instance().removeOnNewLocationListener(LocationSelectionFragment.this);
							}
						});

				// The listener is registered before tracking is enabled, so the first fix is not
				// missed.
				LocationManagement.instance().setOnNewLocationListener(this);
				LocationManagement.instance().enableAccurateTracking(LocationSelectionFragment.this);
			} else {
				// With GPS off the user only gets a toast and nothing is selected.
				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////// OnLocationListener-Implementation
	// ////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onNewNetworkLocation(Location location) {
	}

	@Override
	public void onNewGPSLocation(Location location) {
		// A fix is used only while the dialog shows, so fixes after a cancel or after an earlier
		// fix are ignored; network locations are ignored entirely.
		if (location != null && mGpsProgressDialog != null && mGpsProgressDialog.isShowing()) {
			mGpsProgressDialog.dismiss();

			final RoutingAddress currentPosition = new RoutingAddress(Locale.getDefault());
			currentPosition.setLatitude(location.getLatitude());
			currentPosition.setLongitude(location.getLongitude());
			currentPosition.setFeatureName(getString(R.string.Aktuelle_Position));
			// Unregistering before applying ensures one wait yields one selection.
			LocationManagement.instance().removeOnNewLocationListener(this);
			applyWayPoint(currentPosition);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////// incoming search data
	// //////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////

	private class MyGeocoderTask extends GeocoderTask {
		public MyGeocoderTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPostExecuteWrapped(final List<Address> addresses) {
			// Null means geocoding failed, and the message depends on whether the network is
			// available.
			if (addresses == null) {
				int resId;
				if (NetworkUtils.isNetworkAvailable()) {
					resId = R.string.Der_Google_Geocoding_Service_ist_gerade_nicht_verfuegbar;
				} else {
					resId = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
				}
				Toast.makeText(LocationSelectionFragment.this.getActivity(), resId, Toast.LENGTH_LONG).show();
			} else {
				if (addresses.size() > 1) {
					final ArrayList<CharSequence> listResults = new ArrayList<CharSequence>();
					for (int i = 0; i < addresses.size(); i++) {
						final Address address = addresses.get(i);
						// Entries without a feature name are removed so list indices match the
						// dialog item indices. Example: [A, "", B] becomes [A, B] after i--
						// rechecks index 1, and tapping item 1 picks B.
						if (address.getFeatureName() == null || address.getFeatureName().equals("")) {
							addresses.remove(address);
							// stay on this index, the next address has moved into it
							i--;
						} else {
							listResults.add(DnDListAdapter.convertAddressToString(address));
						}
					}

					// The labels are copied into an array because setItems takes CharSequence[].
					final CharSequence[] results = new CharSequence[listResults.size()];
					for (int i = 0; i < results.length; i++) {
						results[i] = listResults.get(i);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(LocationSelectionFragment.this.getActivity());
					builder.setTitle(R.string.Wegpunkt_auswaehlen);
					builder.setItems(results, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							// item indexes the filtered addresses list, which lines up with the
							// labels shown.
							applyWayPoint(RoutingAddress.convertAddress(addresses.get(item)));
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (addresses.size() == 1) {
					// A single hit is applied without asking the user.
					applyWayPoint(RoutingAddress.convertAddress(addresses.remove(0)));
				} else {
					// No hits at all ends in a toast and no selection.
					Toast.makeText(LocationSelectionFragment.this.getActivity().getApplicationContext(),
							R.string.Die_Suche_war_leider_erfolglos, Toast.LENGTH_LONG).show();
				}
			}

		}
	}
}
