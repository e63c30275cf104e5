/*
 * Shows the ADAC-styled way options for a tour and keeps them in step with mRoutingContainer from
 * TourPlanningWayOptionsFragmentBase. User input goes one way, into the base class setters: the
 * speed seek bar into setSpeed, the four-entry way menu by position into setCostF, and the
 * two-entry type menu into setRoundTour. updateUI reads the container back into the widgets, so it
 * may only run after onCreateView has assigned every field, which is why it is called last there.
 */
package de.mirorix.routing;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.iconnav.ADACUtils;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.views.ADACSelectionButton;
import de.mirorix.views.ADACSelectionView;
import de.mirorix.views.ADACTextButton;

public class ADACTourPlanningWayOptionsFragment extends TourPlanningWayOptionsFragmentBase implements SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBarSpeed;
	private TextView mTextViewSpeed;
	private ADACSelectionView mSelectionWay;
	private ADACSelectionView mSelectionType;
	private LinearLayout mLinearLayoutSpeed;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_adac_way_options, container, false);
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			view.setBackgroundResource(R.color.landscape_background_color);

		// seek bar
		mLinearLayoutSpeed = (LinearLayout) view.findViewById(R.id.fragment_adac_way_options_speed);
		mSeekBarSpeed = (SeekBar) view.findViewById(R.id.fragment_adac_way_options_speed_seekbar);
		mSeekBarSpeed.setOnSeekBarChangeListener(this);
		mTextViewSpeed = (TextView) view.findViewById(R.id.fragment_adac_way_options_speed_text);
		
		// way selection
		mSelectionWay = (ADACSelectionView) view.findViewById(R.id.fragment_adac_way_options_way);
		// The item's position in createWayMenu is passed unchanged as the cost function, so
		// reordering the menu changes which routing option each entry selects.
		mSelectionWay.setNavigationMenu(createWayMenu());
		mSelectionWay.addSelectionListener(new ADACSelectionButton.ADACSelectionButtonListener() {			
			@Override
			public void onSelected(final int index, final NavigationItem selectedItem) { setCostF(index); }
		});
		// type selection
		mSelectionType = (ADACSelectionView) view.findViewById(R.id.fragment_adac_way_options_type);
		mSelectionType.setNavigationMenu(createTypeMenu());
		mSelectionType.addSelectionListener(new ADACSelectionButton.ADACSelectionButtonListener() {			
			@Override
			public void onSelected(int index, NavigationItem selectedItem) { setRoundTour(index == 1); }
		});
		// ok button
		final ADACTextButton button = (ADACTextButton) view.findViewById(R.id.fragment_adac_way_options_ok);
		// OK only closes the hosting activity, because each change was already handed to a setter
		// when the user made it.
		button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { getActivity().finish(); } });
		
		updateUI();
	
		return view;
	}
	
	/**
	 * Builds the way choices in the order of the cost function values: 0 network, 1 short, 2 fast
	 * and 3 flat ways, matching the radio buttons in DefaultTourPlanningWayOptionsFragment.
	 */
	private NavigationItem createWayMenu() {
		NavigationItem subMenu = new NavigationItem("way_options", "submenu://4");
		NavigationItem item = new NavigationItem(getString(R.string.Wegenetz), "", R.drawable.iconnav_btn_wegenetz);
		subMenu.addNavigationItem(item);
		item = new NavigationItem(getString(R.string.Kurze_Wege), "", R.drawable.iconnav_btn_kurze_wege);
		subMenu.addNavigationItem(item);
		item = new NavigationItem(getString(R.string.Schnelle_Wege), "", R.drawable.iconnav_btn_schnelle_wege);
		subMenu.addNavigationItem(item);
		item = new NavigationItem(getString(R.string.Flache_Wege), "", R.drawable.iconnav_btn_flache_wege);
		subMenu.addNavigationItem(item);
		return subMenu;
	}
	
	/**
	 * Index 0 is the route tour and index 1 the round tour; updateUI and the type listener both
	 * rely on this order.
	 */
	private NavigationItem createTypeMenu() {
		NavigationItem subMenu = new NavigationItem("way_type", "submenu://2");
		NavigationItem item = new NavigationItem(getString(R.string.Streckentour), "", R.drawable.iconnav_btn_normale_tour);
		subMenu.addNavigationItem(item);
		item = new NavigationItem(getString(R.string.Rundtour), "", R.drawable.iconnav_btn_rundtour);
		subMenu.addNavigationItem(item);
		return subMenu;
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle instanceState) {
		super.onViewCreated(view, instanceState);
		// Sets the speed row to the height of one grid item.
		mLinearLayoutSpeed.getLayoutParams().height = ADACUtils.getGridItemSize(MyApplication.getAppContext());
	};
	
	@Override
	public void updateUI() {
		// The label joins the localized speed caption, " Ø: ", the speed value and the unit
		// string.
		mTextViewSpeed.setText(getString(R.string.Geschwindigkeit) + " \u00d8: " + mRoutingContainer.getSpeed() + getString(R.string._km_h));
		// Progress is speed minus one because the bar starts at 0 while speed starts at 1, so
		// speed 5 puts the thumb at 4. A programmatic setProgress reports fromUser false, so it
		// does not write back to the container.
		if (mSeekBarSpeed.getProgress() != mRoutingContainer.getSpeed() - 1) {
			mSeekBarSpeed.setProgress(mRoutingContainer.getSpeed() - 1);
		}
		
		final int costF = mRoutingContainer.getCostf();
		// Selections are changed only when they differ from the container, so repeated updateUI
		// calls leave matching widgets alone.
		if (costF != mSelectionWay.getSelectedItemIndex())
			mSelectionWay.setSelectedItemIndex(costF);
		
		int select;
		if (mRoutingContainer.isRoundTour())
			select = 1;
		else
			select = 0;
		if (select != mSelectionType.getSelectedItemIndex())
			mSelectionType.setSelectedItemIndex(select);
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user change the speed; progress p becomes speed p + 1, so the lowest
		// speed is 1.
		if (fromUser)
			setSpeed(progress + 1);
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }	
}
