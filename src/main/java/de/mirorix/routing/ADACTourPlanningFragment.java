/*
 * Builds the ADAC-styled tour planning screen on top of TourPlanningFragmentBase. It inflates the
 * layout and wires the OK, save and options buttons to showMap, save and showWayOptions. When the
 * action bar carries no network choice and more than one network exists, it also wires an
 * in-layout network picker whose choices go to networkSelected. After layout, posted runnables set
 * margins from the grid item size. The discard menu item and the save button follow the item count
 * of the shared RoutingContainer, and updateUI invalidates the menu so that onPrepareOptionsMenu
 * reads that count again.
 */
package de.mirorix.routing;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.iconnav.ADACUtils;
import de.mirorix.navigation.AToBUri;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.views.ADACIconButton;
import de.mirorix.views.ADACSelectionButton;
import de.mirorix.views.ADACSelectionView;
import de.mirorix.views.ADACTextButton;
import de.mirorix.views.DnDListView;

public class ADACTourPlanningFragment extends TourPlanningFragmentBase implements ADACSelectionButton.ADACSelectionButtonListener {
	private ADACTextButton	mBtnOk;
	private ADACIconButton	mBtnSave;
	private ADACIconButton	mBtnOptions;
	private ADACSelectionView	mViewWhat;
	
	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		// Needed so the framework calls onCreateOptionsMenu, onPrepareOptionsMenu and
		// onOptionsItemSelected below for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.fragment_adac_tourplanning, container, false);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			view.setBackgroundResource(R.color.landscape_background_color);
		
		// what selection
		if (!mHasActionBarNetworkSelection && mAvailableNetworks.size() > 1) {
			mViewWhat = (ADACSelectionView) view.findViewById(R.id.fragment_adac_tourplanning_what);
			final NavigationItem menu = AToBUri.createNetworkSelectionMenu("networks", mAvailableNetworks);
			mViewWhat.setNavigationMenu(menu);
			// The picker index is the position of the current network in mAvailableNetworks, so
			// the menu order must match that list.
			mViewWhat.setSelectedItemIndex(mAvailableNetworks.indexOf(Routing.getSelectedRoutingNetwork()));
			mViewWhat.addSelectionListener(this);
			mViewWhat.setVisibility(View.VISIBLE);
		}
		
		// buttons
		mBtnOk = (ADACTextButton) view.findViewById(R.id.fragment_adac_tourplanning_button_ok);
		mBtnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { showMap(); }
		});
		
		mBtnSave = (ADACIconButton) view.findViewById(R.id.fragment_adac_tourplanning_button_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { save(); }
		});
		
		mBtnOptions = (ADACIconButton) view.findViewById(R.id.fragment_adac_tourplanning_button_options);
		mBtnOptions.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { showWayOptions(); }
		});
		
		return view;
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle instanceState) {
		super.onViewCreated(view, instanceState);
		
		// Posted so it runs after layout, when the parent row has a width; before layout getWidth
		// returns 0. The width left after three grid-sized items is split in half as the left
		// margin of save and of options. For example, a 720 px row with 160 px items leaves 240
		// px, so each button gets 120 px.
		mBtnSave.post(new Runnable() { public void run() {
			final int widthParent = ((LinearLayout) mBtnSave.getParent()).getWidth();
			final int widthRemaining = widthParent - (ADACUtils.getGridItemSize(MyApplication.getAppContext()) * 3);
			((LinearLayout.LayoutParams) mBtnSave.getLayoutParams()).leftMargin = widthRemaining / 2;
			((LinearLayout.LayoutParams) mBtnOptions.getLayoutParams()).leftMargin = widthRemaining / 2;
		}});
		// DnDListView
		final DnDListView listView = (DnDListView) view.findViewById(getListViewId());
		// Also posted to run after layout: the list keeps a bottom margin of one grid item, and a
		// transparent 2 dp gap replaces a visible divider.
		listView.post(new Runnable() { public void run() {
			((RelativeLayout.LayoutParams) listView.getLayoutParams()).bottomMargin =  ADACUtils.getGridItemSize(MyApplication.getAppContext());
			listView.setDivider(new ColorDrawable(0x00000000));
			listView.setDividerHeight(DimensionUtils.dpToPx(MyApplication.getAppContext(), 2));
		}});
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.discard_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
	}	
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.discard_menu_item);
		// Discard is offered only when the container holds at least one item.
		if (item != null)
			item.setVisible(RoutingContainer.instance().getItemsSize() > 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret;
		
		// Only the discard item is handled here; returning false for any other item lets other
		// menu handlers process it.
		switch(item.getItemId()) {
		case R.id.discard_menu_item :
			clear();
			ret = true;
			break;
		default :
			ret = false;
		}
		
		return ret;
	}
		
	@Override
	public void updateUI() {
		// The null checks cover calls made before onCreateView has set the button or while no
		// activity is attached. Saving needs at least two items: one item disables the button, two
		// enable it.
		if (mBtnSave != null)
			mBtnSave.setEnabled(RoutingContainer.instance().getItemsSize() > 1);
		if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public int getListViewId() {
		return R.id.fragment_adac_tourplanning_listview;
	}

	@Override
	public int getTrashcanViewId() {
		return R.id.fragment_adac_tourplanning_trashcan;
	}
		
	@Override
	public void onSelected(final int index, final NavigationItem selectedItem) {
		// The network name is the last path segment of the item's URI, so "a/b/walk" gives "walk".
		// A URI without "/" gives lastIndexOf -1, so the whole string is used.
		final String uri = selectedItem.getUri();
    	networkSelected(RoutingNetwork.getNetworkByName(uri.substring(uri.lastIndexOf("/") + 1)));
	}
}
