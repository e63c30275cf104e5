/*
 * Backs a drag-and-drop list of route stops taken from the shared RoutingContainer, keeping a
 * local copy in which null entries are empty slots the user can still fill. Moves and deletions
 * are applied to the container and the copy with the same indices. Each row shows either an Oepnv
 * leg with its buttons or a lettered stop. The buttons report back to the tour-planning fragment
 * through tags of the form action_position, which OepnvButtonsClickListener parses.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.iconnav.ADACUtils;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.TourPlanningFragmentBase;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Vector;

public class DnDListAdapter extends BaseAdapter {

	/**
	 * Letter of the first row; later rows count up from it, matching the 26-entry cap in newItem.
	 */
	private static final char START_CHAR = 'A';

	// layout
	private LayoutInflater mInflater;
	private OepnvButtonsClickListener mOepnvButtonsClickListener;
	private boolean mADACStyle;

	// data
	private ArrayList<RoutingAddress> items;
	/**
	 * Scratch reference reassigned on every getView call; it belongs to no single row.
	 */
	private ViewHolder holder;

	public DnDListAdapter(TourPlanningFragmentBase fragment) {
		mInflater = LayoutInflater.from(fragment.getActivity());
		mOepnvButtonsClickListener = new OepnvButtonsClickListener(fragment);
		mADACStyle = MenuLayoutType.getMenuLayoutType() == MenuLayoutType.ICONGRIDADAC;
		resetItems();
	}

	/**
	 * Rebuilds the copy from the container: 0 stops give [null, null], 1 stop gives [a, null], and
	 * 3 stops give [a, b, c, null] because newItem adds a slot when none is empty.
	 */
	public void resetItems() {
		items = new ArrayList<RoutingAddress>();
		Vector<RoutingAddress> routingItems = RoutingContainer.instance().getOepnvItems();
		for (RoutingAddress item : routingItems) {
			items.add(item);
		}

		if (items.size() == 0) {
			items.add(null);
		}

		if (items.size() == 1) {
			items.add(null);
		}

		if (!hasUnusedItem()) {
			newItem();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	public void setItem(int pos, Address item) {
		// Only the local copy changes, not the container, and the cast requires a RoutingAddress.
		items.set(pos, (RoutingAddress) item);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * The container and the copy are moved by the same indices, so they stay aligned only while
	 * their real stops sit at matching positions. With [a, b, c, null] and moveItem(0, 3), an
	 * empty slot exists and 3 is the last index, so a is inserted at 2, giving [b, c, a, null]
	 * with the slot still last.
	 */
	public void moveItem(int from, int to) {
		if (hasUnusedItem() && to == items.size() - 1) {
			// item below last, but last is unused
			RoutingContainer.instance().addItem(to - 1, RoutingContainer.instance().removeItem(from));
			items.add(to - 1, items.remove(from));
		} else {
			RoutingContainer.instance().addItem(to, RoutingContainer.instance().removeItem(from));
			items.add(to, items.remove(from));
		}
	}

	public void newItem() {
		// do not allow more than 26 locations
		if (items.size() < 2 || (items.size() < 26 && !hasUnusedItem())) {
			items.add(null);
		}
	}

	public ArrayList<GeoPoint> getItemsAsGeoPoints() {
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		for (Address item : items) {
			if (item != null) {
				// GeoPoint takes integer microdegrees, so 47.5 degrees becomes 47500000; the cast
				// drops further decimals, and empty slots are skipped.
				geoPoints.add(new GeoPoint((int) (item.getLatitude() * 1E6), (int) (item.getLongitude() * 1E6)));
			}
		}

		return geoPoints;
	}

	private boolean hasUnusedItem() {
		boolean hasUnusedItem = false;
		for (Address item : items) {
			if (item == null) {
				hasUnusedItem = true;
				break;
			}
		}

		return hasUnusedItem;
	}

	public void deleteItem(int position) {
		// An empty slot is left in place because it has no container entry. When one row remains,
		// a new slot is added: deleting a from [a, null] leaves [null], which newItem turns into
		// [null, null].
		if (items.get(position) != null) {
			RoutingContainer.instance().removeItem(position);
			items.remove(position);
		}

		if (items.size() == 1) {
			newItem();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated and wired once; recycled rows bring their ViewHolder as tag, so each
		// branch below sets the visibility of the views it relies on.
		if (convertView == null) {
			this.holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.dnd_list_item, null);
			this.holder.textLayout = (RelativeLayout) convertView.findViewById(R.id.dndItem_textLayout);
			this.holder.oepnvLayout = (RelativeLayout) convertView.findViewById(R.id.dndItem_oepnv_layout);
			this.holder.letter = (TextView) convertView.findViewById(R.id.dndItem_textViewLetter);
			this.holder.desc = (TextView) convertView.findViewById(R.id.dndItem_textViewDesc);
			this.holder.hint = (TextView) convertView.findViewById(R.id.dndItem_textViewHint);
			this.holder.dragIndicator = (ImageView) convertView.findViewById(R.id.dndItem_dragIndicator);
			this.holder.oepnvActivate = (ImageView) convertView.findViewById(R.id.dndItem_oepnv_activate_btn);
			this.holder.oepnvActivate.setOnClickListener(mOepnvButtonsClickListener);
			this.holder.oepnvDeactivate = (ImageView) convertView.findViewById(R.id.dndItem_oepnv_deactivate_btn);
			this.holder.oepnvDeactivate.setOnClickListener(mOepnvButtonsClickListener);
			this.holder.details = (Button) convertView.findViewById(R.id.dndItem_oepnv_details_btn);
			this.holder.details.setOnClickListener(mOepnvButtonsClickListener);
			this.holder.options = (Button) convertView.findViewById(R.id.dndItem_oepnv_option_btn);
			this.holder.options.setOnClickListener(mOepnvButtonsClickListener);

			convertView.setTag(this.holder);

			if (mADACStyle) {
				applyADACLayoutChanges(convertView.getContext(), this.holder);
			}
		} else {
			this.holder = (ViewHolder) convertView.getTag();
		}

		RoutingAddress item = (RoutingAddress) items.get(position);

		if (item != null && item.isOepnvRouting()) {
			this.holder.oepnvDeactivate.setTag("deactivate_" + position);

			this.holder.details.setVisibility(View.VISIBLE);
			this.holder.details.setTag("details_" + position);

			this.holder.options.setTag("options_" + position);

			this.holder.oepnvLayout.setVisibility(View.VISIBLE);
			this.holder.textLayout.setVisibility(View.GONE);

		} else {
			this.holder.oepnvLayout.setVisibility(View.GONE);
			this.holder.textLayout.setVisibility(View.VISIBLE);

			// Oepnv rows get no letter, so letters skip them: in [a, b, c] with b an Oepnv row, c
			// at position 2 has one such row before it and shows 'A' + 2 - 1 = 'B'.
			int count = 0;
			for (int i = 0; i < position; i++) {
				if (items.get(i) != null && items.get(i).isOepnvRouting()) {
					count++;
				}
			}

			char letter = (char) (position + START_CHAR - count);
			holder.letter.setText(Character.toString(letter));
			if (item != null) {
				this.holder.hint.setVisibility(View.GONE);
				this.holder.dragIndicator.setVisibility(View.VISIBLE);
				this.holder.desc.setVisibility(View.VISIBLE);
				// The activate button appears only when the app supports Oepnv and the next row is
				// a filled stop that is not already Oepnv; its tag carries this row's position.
				if (AppProperties.supportsOepnv() && items.size() > position + 1 && items.get(position + 1) != null
						&& !items.get(position + 1).isOepnvRouting()) {
					this.holder.oepnvActivate.setVisibility(View.VISIBLE);
					this.holder.oepnvActivate.setTag("activate_" + position);
				} else {
					this.holder.oepnvActivate.setVisibility(View.GONE);
				}
				holder.desc.setText(convertAddressToString(item));
			} else {
				this.holder.hint.setVisibility(View.VISIBLE);
				this.holder.dragIndicator.setVisibility(View.GONE);
				this.holder.desc.setVisibility(View.GONE);
				this.holder.oepnvActivate.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Joins the non-null address parts with commas, leaving out any part equal to the feature name
	 * so it is not repeated. The feature name is itself dropped when it equals the
	 * sub-thoroughfare, which is appended after the thoroughfare instead. Feature 7, thoroughfare
	 * Road, sub-thoroughfare 7, locality Town and country Land give "Road 7, Town, Land".
	 */
	public static String convertAddressToString(Address address) {

		String result = new String();

		// A null feature name is skipped.
		if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getSubThoroughfare())) {
			result = result.concat(address.getFeatureName());
		}

		if (address.getThoroughfare() != null && !address.getThoroughfare().equals(address.getFeatureName())) {
			if (result.length() > 0) {
				result = result.concat(", ");
			}
			result = result.concat(address.getThoroughfare());
			if (address.getSubThoroughfare() != null) {
				result = result.concat(" " + address.getSubThoroughfare());
			}
		}

		if (address.getLocality() != null && !address.getLocality().equals(address.getFeatureName())) {
			if (result.length() > 0) {
				result = result.concat(", ");
			}
			result = result.concat(address.getLocality());
			if (address.getSubLocality() != null && !address.getSubLocality().equals(address.getFeatureName())) {
				// The sub-locality follows the locality in parentheses with no space, as in
				// Town(District).
				result = result.concat("(" + address.getSubLocality() + ")");
			}
		}

		if (address.getAdminArea() != null && !address.getAdminArea().equals(address.getFeatureName())) {
			result = result.concat(", " + address.getAdminArea());
		}

		if (address.getCountryName() != null && !address.getCountryName().equals(address.getFeatureName())) {
			result = result.concat(", " + address.getCountryName());
		}

		return result;
	}

	private static class ViewHolder {
		RelativeLayout textLayout, oepnvLayout;
		TextView letter, desc, hint;
		ImageView dragIndicator, oepnvDeactivate, oepnvActivate;
		Button options, details;
	}

	private class OepnvButtonsClickListener implements View.OnClickListener {

		private TourPlanningFragmentBase mFragment;

		private OepnvButtonsClickListener(TourPlanningFragmentBase fragment) {
			mFragment = fragment;
		}

		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			Log.e(getClass(), "onClick() " + tag);
			// Reads the number after the first underscore, so "deactivate_3" yields index 3 and
			// the prefix then picks the action.
			int index = Integer.parseInt(tag.substring(tag.indexOf("_") + 1));

			if (tag.startsWith("activate")) {
				mFragment.setOepnvEnabled(true, index);
			} else if (tag.startsWith("deactivate")) {
				mFragment.setOepnvEnabled(false, index);
			} else if (tag.startsWith("options")) {
				mFragment.showOepnvOptions(index);
			} else if (tag.startsWith("details")) {
				mFragment.showDetails();
			}
		}
	}

	private void applyADACLayoutChanges(Context context, ViewHolder holder) {
		// In the ADAC layout the text block gets a 2 dp padding on every side, and the letter cell
		// takes the grid item size minus that padding as its width.
		int px = DimensionUtils.dpToPx(context, 2);
		holder.textLayout.setPadding(px, px, px, px);
		holder.textLayout.setBackgroundResource(R.color.dnd_list_item_color_adac);
		holder.letter.getLayoutParams().width = ADACUtils.getGridItemSize(context) - px;
		holder.letter.setBackgroundResource(R.color.table_color);
		holder.letter.setTextColor(context.getResources().getColor(R.color.table_text_color));
	}
}
