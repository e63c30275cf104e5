/*
 * Renders regions in a spinner, drawing regions without content in light gray and, in the
 * drop-down, making those rows consume their own clicks. Positions can be looked up by region id,
 * or as the first region with content. An optional flag removes empty regions from the backing
 * list each time notifyDataSetChanged runs.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.mirorix.objects.Region;

import java.util.Iterator;
import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<Region> implements SpinnerAdapter {

	private List<Region> objects;
	private boolean mHideEmptyRegions;

	public CustomSpinnerAdapter(Context context, int textViewResourceId, List<Region> objects) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		mHideEmptyRegions = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tmp = (TextView) super.getView(position, convertView, parent);
		if (isItemDisabled(position)) {
			tmp.setTextColor(Color.LTGRAY);
		} else {
			tmp.setTextColor(Color.BLACK);
		}
		return tmp;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView tmp = (TextView) super.getDropDownView(position, convertView, parent);
		if (isItemDisabled(position)) {
			// A clickable row handles its own tap, so the drop-down does not turn a tap on a
			// disabled region into a selection; enabled rows stay non-clickable so their taps
			// reach the spinner.
			tmp.setClickable(true);
			tmp.setTextColor(Color.LTGRAY);
		} else {
			tmp.setClickable(false);
			tmp.setTextColor(Color.BLACK);
		}
		return tmp;
	}

	/**
	 * marks the region to be disabled
	 * 
	 * @param region the region that shall be disabled
	 */
	@Deprecated
	public void disableItem(Region region) {
		region.setHasContent(false);
	}

	/**
	 * Positions outside the list count as disabled, so -1 or a stale index returns true instead of
	 * throwing.
	 */
	public boolean isItemDisabled(int pos) {
		return pos >= objects.size() || pos < 0 || !objects.get(pos).hasContent() ? true : false;
	}

	public int getFirstUsefulPosition() {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).hasContent()) {
				return i;
			}
		}

		// Also 0 when no region has content or the list is empty, so callers cannot tell these
		// cases from a real first match.
		return 0;
	}

	public int getPositionByRegionId(String regionId) {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).getId().equals(regionId)) {
				return i;
			}
		}

		return 0;
	}

	public void setHideEmptyRegions(boolean hideEmptyRegions) {
		mHideEmptyRegions = hideEmptyRegions;
	}

	@Override
	public void notifyDataSetChanged() {
		// Removal works on the same list the superclass renders from, so empty regions are gone
		// for good; turning the flag off later does not bring them back.
		if (mHideEmptyRegions) {
			Region r;
			Iterator<Region> iterator = objects.iterator();
			while (iterator.hasNext()) {
				r = iterator.next();
				if (!r.hasContent()) {
					iterator.remove();
				}
			}
		}

		super.notifyDataSetChanged();
	}

}
