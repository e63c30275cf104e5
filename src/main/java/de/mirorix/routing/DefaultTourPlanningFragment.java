/*
 * Provides the plain Android tour planning screen. The save, clear and calculate buttons call the
 * base class's save, clear and showMap, and the options menu offers way options and the map. When
 * the action bar has no network choice and more than one network exists, loadNetworkSelectors
 * builds a row of toggle buttons, one per network, that act like radio buttons and report the
 * chosen network through networkSelected. updateUI enables saving once the shared RoutingContainer
 * has at least two items and shows the hint of the selected network.
 */
package de.mirorix.routing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.Log;

public class DefaultTourPlanningFragment extends TourPlanningFragmentBase {
	private Button mSaveButton;
	private Button mMapButton;
	private Button mClearButton;
	private LinearLayout mNetworksLayout;
	private LinearLayout mNetworkSelectorsLayout;
	private TextView mTextViewNetworkHint;
	
	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		// Required so that onCreateOptionsMenu and onOptionsItemSelected below are called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) { 
		final View view = inflater.inflate(R.layout.fragment_default_tourplanning, container, false);

		//        -- save button ---------------
		mSaveButton = (Button) view.findViewById(R.id.fragment_default_tourplanning_btn_save);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { save(); }
		});
		//        -- clear button ---------------
		mClearButton = (Button) view.findViewById(R.id.fragment_default_tourplanning_btn_clear);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { clear(); }
		});
		//        -- calculate map button ---------------
		mMapButton = (Button) view.findViewById(R.id.fragment_default_tourplanning_btn_calc);
		mMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showMap(); }
		});
		//        -- init network selectors ---------------
		if (!mHasActionBarNetworkSelection && mAvailableNetworks.size() > 1) {
			mNetworksLayout = (LinearLayout) view.findViewById(R.id.fragment_default_tourplanning_networks_layout);
	        mNetworkSelectorsLayout = (LinearLayout) view.findViewById(R.id.fragment_default_tourplanning_networks);
	        mTextViewNetworkHint = (TextView) view.findViewById(R.id.fragment_default_tourplanning_network_hint);
	        loadNetworkSelectors();
		}
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.tourplanningactivity_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handled items return true; any other item returns false so that other handlers may act
		// on it.
		boolean ret = true;
        switch (item.getItemId()) {
	        case R.id.tourplanningactivity_menu_wayoptions :
	        	showWayOptions();
	            break;
	        case R.id.tourplanningactivity_menu_map :
	        	showMap();
	        	break;
	        default :
	            ret = false;
        }
        return ret;
	}
	
	private void loadNetworkSelectors() {
		// One listener is shared by every toggle. The tapped toggle is forced back to checked, so
		// tapping the active one cannot leave the row with no selection, and every other toggle in
		// the row is unchecked.
		final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View arg0) {
                final ToggleButton tb = (ToggleButton) arg0;
                tb.setChecked(true);
                for (int i = 0; i < mNetworkSelectorsLayout.getChildCount(); i++) {
              	  	// Each row child is a FrameLayout whose first child is the toggle, as inflated
              	  	// in the loop below.
              	  	final FrameLayout fl = (FrameLayout)mNetworkSelectorsLayout.getChildAt(i);
              	  	final ToggleButton tmp = (ToggleButton) fl.getChildAt(0);
              	  	if (tmp != tb) tmp.setChecked(false);
                }
                // check if selected profile has changed if yes clear old results.
                if (!Routing.getSelectedRoutingNetwork().equals((RoutingNetwork) tb.getTag())) {
              	  networkSelected((RoutingNetwork) tb.getTag());
              	  Log.e(getClass(), "cleared old results");
				  RoutingContainer.instance().clearResults();
              }
            }
		};
		final LayoutInflater lInflater = getActivity().getLayoutInflater();
		boolean isOneChecked = false;
		final RoutingNetwork selectedNetwork = Routing.getSelectedRoutingNetwork();
		for (int i = 0; i < mAvailableNetworks.size(); i++) {
			// The frame is inflated without a parent, so addView gives it LinearLayout parameters,
			// which are then cast and adjusted.
			final FrameLayout fl = (FrameLayout)lInflater.inflate(R.layout.network_selector_layout, null);
			final ToggleButton tb = (ToggleButton)fl.findViewById(R.id.network_selector_togglebutton);
			// The tag carries the RoutingNetwork, so the click listener can tell which network a
			// toggle stands for.
			tb.setTag(mAvailableNetworks.get(i));
			tb.setOnClickListener(onClickListener);
			final ImageView iconTmp = (ImageView)fl.findViewById(R.id.network_selector_imageview);
			iconTmp.setImageDrawable(mAvailableNetworks.get(i).getGreyIcon());
			mNetworkSelectorsLayout.addView(fl);
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)fl.getLayoutParams();
			// Equal weights split the row width evenly, so with three networks each takes a third.
			lp.weight = 1.0f;
			lp.height = getResources().getDimensionPixelSize(R.dimen.tourplanner_networkselector_height);
			fl.setLayoutParams(lp);
			// Networks are matched by config name, and only the first match is checked and
			// reported, so a duplicate name in the list cannot check two toggles.
			if(isOneChecked == false && selectedNetwork.getConfigName().equals(mAvailableNetworks.get(i).getConfigName())) {
				tb.setChecked(true);
				isOneChecked = true;
				networkSelected((RoutingNetwork) tb.getTag());
			}
			else tb.setChecked(false);
		}
		// If the current network is not in the list, the first selector is checked and reported
		// instead. The row always has children here because the caller requires more than one
		// network.
		if (!isOneChecked) {
			// the selector rows are FrameLayouts holding the toggle button as first child
			final ToggleButton tb = (ToggleButton)((FrameLayout)mNetworkSelectorsLayout.getChildAt(0)).getChildAt(0);
			tb.setChecked(true);
			networkSelected((RoutingNetwork) tb.getTag());
		}
		mNetworksLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void updateUI()
	{
		if (mSaveButton != null)
		{
			// Saving needs at least two items in the container.
			mSaveButton.setEnabled(RoutingContainer.instance().getItemsSize() > 1);
			if (!mHasActionBarNetworkSelection && mTextViewNetworkHint != null)
				mTextViewNetworkHint.setText(Routing.getSelectedRoutingNetwork().getHint());
		}
	}

	@Override
	public int getListViewId() {
		return R.id.fragment_default_tourplanning_listview;
	}

	@Override
	public int getTrashcanViewId() {
		return R.id.fragment_default_tourplanning_trashcan;
	}
	
}
