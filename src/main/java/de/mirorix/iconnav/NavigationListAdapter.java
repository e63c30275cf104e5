/*
 * Adapts a list of navigation items to recycled text rows built by DefaultListAdapter.createRow.
 * Each row gets the item's title and a background chosen by its position. When icons are enabled
 * and the item has one, the row also gets a 32 dp icon on the left. The given list is kept by
 * reference.
 */
package de.mirorix.iconnav;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.mirorix.adapters.DefaultListAdapter;
import de.mirorix.application.AppProperties;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.DimensionUtils;

import java.util.List;

/**
 * Rows of a navigation menu: the item's title, with its icon on the left where icons are shown.
 */
public class NavigationListAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<NavigationItem> mItems;
	private final boolean mDisplayIcons;

	public NavigationListAdapter(Context context, List<NavigationItem> items, boolean displayIcons) {
		mContext = context;
		mItems = items;
		mDisplayIcons = displayIcons;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public NavigationItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = DefaultListAdapter.createRow(mContext);
			// Only new rows set the icon gap, equal to the row's left padding, because recycled
			// rows keep it.
			row.setCompoundDrawablePadding(row.getPaddingLeft());
		}
		NavigationItem item = getItem(position);
		row.setText(item.getTitle());
		row.setBackgroundResource(AppProperties.getMenuBackground(position));

		// The icon starts as null for every row, so a recycled row that showed an icon loses it
		// when the item has none.
		Drawable icon = null;
		if (mDisplayIcons && item.hasIcon()) {
			icon = item.hasAssetIcon() ? item.getDrawableIcon(mContext)
					: mContext.getResources().getDrawable(item.getIconResourceId());
			if (icon != null) {
				int size = DimensionUtils.dpToPx(mContext, 32);
				icon.setBounds(0, 0, size, size);
			}
		}
		row.setCompoundDrawables(icon, null, null, null);
		return row;
	}
}
