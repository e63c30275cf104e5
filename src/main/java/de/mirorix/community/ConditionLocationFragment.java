/*
 * Shows the currently chosen location when it is valid and embeds a LocationSelectionFragment that
 * offers ways to choose one. The location comes as "mapLocation" in the arguments or in saved
 * state. It is passed on in the child's arguments together with the text for the open-map button.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.bundles.MapLocation;
import de.mirorix.fragments.LocationSelectionFragment;

public class ConditionLocationFragment extends SherlockFragment
{
	private MapLocation mLocation;
	private TextView mSelectedLocationTextView;
	private LinearLayout mSelectedLocationLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.condition_location_fragment, container, false);

		mSelectedLocationLayout = (LinearLayout) rootView.findViewById(R.id.location_selection_current_location_layout);
		mSelectedLocationTextView = (TextView) rootView.findViewById(R.id.location_selection_current_location);

		// Saved state wins over the arguments, so a location restored after recreation is not
		// replaced by the one given at creation.
		if (savedInstanceState != null)
			loadFromBundle(savedInstanceState);
		else
			loadFromBundle(getArguments());

		Bundle bundle = fillBundle(new Bundle());
		bundle.putInt("openmaptext", R.string.Standort_in_Karte_setzen);

		LocationSelectionFragment locationSelectionFragment = new LocationSelectionFragment();
		locationSelectionFragment.setArguments(bundle);

		// The child is replaced, not added, each time the view is created, so recreation does not
		// stack copies in the container.
		getFragmentManager().beginTransaction().replace(R.id.location_selection_fragment_container, locationSelectionFragment).commit();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}


	private Bundle fillBundle(Bundle bundle)
	{
		bundle.putParcelable("mapLocation", mLocation);
		return bundle;
	}

	private void loadFromBundle(Bundle bundle)
	{
		if (bundle != null)
		{
			mLocation = bundle.getParcelable("mapLocation");
			applyLocation();
		}
	}

	private void applyLocation()
	{
		// Does nothing before the views exist; a null or invalid location hides the row.
		if (mSelectedLocationLayout != null)
		{
			if (mLocation != null && mLocation.isValid())
			{
				mSelectedLocationLayout.setVisibility(View.VISIBLE);
				mSelectedLocationTextView.setText(mLocation.getFriendlyName());
			} else
				mSelectedLocationLayout.setVisibility(View.GONE);
		}
	}
}
