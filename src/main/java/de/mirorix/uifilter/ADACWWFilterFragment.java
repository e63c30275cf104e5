/*
 * Builds a filter screen with a selectable category list, a clickable region field and an OK
 * button that starts the search. The list holds the leaves of the category tree for mTreeType.
 * Each entry's URI ends in its category id, which is parsed back out when an entry is picked or
 * when a restored choice is matched. The base class handles region choice and the search through
 * where() and find().
 */
package de.mirorix.uifilter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;
import de.mirorix.views.ADACSelectionButton;
import de.mirorix.views.ADACSelectionView;
import de.mirorix.views.ADACTextButton;

import java.util.List;
import java.util.Locale;

public class ADACWWFilterFragment extends WWFilterFragmentBase implements ADACSelectionButton.ADACSelectionButtonListener {

	private ADACSelectionView mViewWhat;
	private ADACSelectionView mViewWhere;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_adac_ww_filter, container, false);
		// Landscape gets its own background colour, and portrait keeps the layout's.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rootView.setBackgroundResource(R.color.landscape_background_color);
		}
		mViewWhat = (ADACSelectionView) rootView.findViewById(R.id.fragment_adac_ww_filter_what);
		NavigationItem menu = createTreeNavigationMenu(mTreeType);
		mViewWhat.setNavigationMenu(menu);
		mViewWhat.addSelectionListener(this);
		setWhatPreSelection(menu);
		mViewWhere = (ADACSelectionView) rootView.findViewById(R.id.fragment_adac_ww_filter_where);
		mViewWhere.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				where();

			}
		});
		updateUI();
		ADACTextButton okButton = (ADACTextButton) rootView.findViewById(R.id.fragment_adac_ww_filter_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This screen has no free-text input, so find always gets a null query.
				find(null);
			}
		});
		return rootView;
	}
	
	private void setWhatPreSelection(NavigationItem menu){
		if(mSelectedCategoryIds!=null && mSelectedCategoryName!=null){
			int index = 0;
			for(NavigationItem item:menu.asList()){
				if(item.getTitle().equals(mSelectedCategoryName)){
					String id = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
					if(id.equals(mSelectedCategoryIds)){
						mViewWhat.setSelectedItemIndex(index);
						return;
					}
				}
				index++;
			}
		}
		mViewWhat.setSelectedItemIndex(0);
	}

	private NavigationItem createTreeNavigationMenu(TreeType treeType) {
		CategoryItem tree = OAApiV2.instance(getActivity()).getCategoryTree(getActivity(), treeType);
		List<CategoryItem> leaves = CategoryItem.getLeaves(tree);
		Log.e(getClass(), leaves.size() + " leaves");
		NavigationItem menu = new NavigationItem("Tours", "submenu://" + leaves.size());
		for (CategoryItem child : leaves) {
			Log.e(getClass(), "Child: " + child.getName() + " " + child.getIconName());
			
			NavigationItem item;
			String url = String.format("shortcut://%s/%s", treeType.name().toLowerCase(Locale.GERMAN),
					child.getId());
			if (child.hasIconName()) {
				item = new NavigationItem(child.getName(), url, "icon-hires-"+child.getIconName());
			} else {
				item = new NavigationItem(child.getName(), url);
				
			}
			menu.addNavigationItem(item);
		}
		return menu;
	}

	@Override
	public void reset() {
		super.reset();
		mViewWhat.setSelectedItemIndex(0);
	}

	@Override
	public void updateUI() {
		// Guards calls that arrive before onCreateView has assigned mViewWhere, such as reset or a
		// selection made earlier in onCreateView.
		if (mViewWhere != null) {
			if (mSelectedRegionName != null && mSelectedRegionId != null) {
				mViewWhere.setSelectionText(mSelectedRegionName);
			} else {
				mViewWhere.setSelectionText(getString(R.string.Region_waehlen));
			}
		}
	}

	@Override
	public void onSelected(int index, NavigationItem selectedItem) {
		Log.e(getClass(), "Index: " + index + ". Item: " + selectedItem.getTitle());
		// Takes the id from the URI tail and stores it with the title through whatSelected, which
		// redraws the UI and notifies the listener.
		String id = selectedItem.getUri().substring(selectedItem.getUri().lastIndexOf('/') + 1);
		whatSelected(id, selectedItem.getTitle());

	}

}
