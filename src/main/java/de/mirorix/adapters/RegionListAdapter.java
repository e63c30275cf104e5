/*
 * Feeds a ListView with Region rows and gives the fast scroller sections keyed by each name's
 * first letter. setElements copies the regions into the adapter's own list. notifyDataSetChanged
 * can drop regions without content, then rebuilds the letter index before redrawing, so the
 * sections match the current list. Rows without content are dimmed and disabled, and each row's
 * image button opens a WebViewActivity for that region.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.comparators.StringAlphabetComparator;
import de.mirorix.objects.GeocoderRegion;
import de.mirorix.objects.Region;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RegionListAdapter extends BaseAdapter implements SectionIndexer, OnClickListener {

	private final LayoutInflater mInflater;
	private List<Region> elements;
	private boolean mHideEmptyRegions;
	private ViewHolder holder;
	private Context mContext;

	/**
	 * Maps an upper-cased first letter to the position of the first region whose name starts with
	 * it. initializeSectionIndexer fills it and getPositionForSection reads it.
	 */
	private HashMap<String, Integer> mIndexer;
	// List needed for SectionIndexer method
	private String[] mSections = new String[0];

	// Constructor of RegionListAdapter, initialize of attributes
	public RegionListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		elements = new ArrayList<Region>();
		mHideEmptyRegions = false;
	}

	// list of Region objects
	public void setElements(List<Region> elements) {
		// Copies into the adapter's own list, so later removals in notifyDataSetChanged don't
		// touch the caller's list. The index is rebuilt only on notifyDataSetChanged, not here.
		this.elements.clear();
		this.elements.addAll(elements);
	}

	public void initializeSectionIndexer() {

		mIndexer = new HashMap<String, Integer>();
		final int size = elements.size();
		String firstletter;
		// Walks backwards so that, for a repeated letter, the last put wins with the smallest
		// index. For Alp, Arl and Bach the map ends as A→0 and B→2.
		for (int i = size - 1; i >= 0; i--) {
			String element = elements.get(i).getName();
			if (element == null || element.trim().length() == 0) {
			} else {
				// We store the first letter of the word, and its index.
				firstletter = element.trim().substring(0, 1)
						.toUpperCase(Locale.GERMAN);
				// Names whose first character is neither a letter nor a digit get no section, but
				// they stay in the list.
				if (!Character.isLetterOrDigit(firstletter.charAt(0))) {
					Log.e(getClass(), "indexer: no letter or digit");
				} else {
					// add first letter as key to mIndexer with its position in the overall list = i
					mIndexer.put(firstletter, i);
				}
			}
		}
		Set<String> keys = mIndexer.keySet(); // set of letters

		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();

		// copy the letters into a list
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}
		// sort the letters alphabetically
		Collections.sort(keyList, new StringAlphabetComparator());
		// The sorted letters give the section order. Section i in mSections maps back through
		// mIndexer to a list position.
		mSections = new String[keyList.size()];
		keyList.toArray(mSections);

	}

	/**
	 * reset SectionIndexer
	 */
	public void resetSectionIndexer() {
		mSections = null;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return elements.get(position).hasContent();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Region mElement = elements.get(position);

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.region_list_item, null);

			// The holder is cached in the row's tag, so recycled rows skip the findViewById
			// lookups.
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.TextViewItem);
			holder.text2 = (TextView) convertView.findViewById(R.id.TextViewItem2);
			holder.imagebutton = (ImageButton) convertView.findViewById(R.id.ImageButtonItem);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The button carries the region id in its tag, which onClick reads back as a String.
		holder.imagebutton.setTag(mElement.getId());
		holder.imagebutton.setOnClickListener(this);

		// set views not focusable
		holder.imagebutton.setFocusable(false);
		// Focusable children in a row would take the click away from the row itself, so both stay
		// unfocusable.
		holder.imagebutton.setFocusableInTouchMode(false);
		holder.text.setFocusable(false);
		holder.text.setFocusableInTouchMode(false);

		holder.text.setText(mElement.getName());

		if (!mElement.hasContent()) {
			// Alpha 80 of 255 dims rows that isEnabled also disables. The else branch restores
			// full opacity because rows are recycled.
			holder.text.setTextColor(holder.text.getTextColors().withAlpha(80));
			holder.text2.setTextColor(holder.text.getTextColors().withAlpha(80));
		} else {
			holder.text.setTextColor(holder.text2.getTextColors().withAlpha(255));
			holder.text2.setTextColor(holder.text2.getTextColors().withAlpha(255));
		}
		// Each branch sets both single-line mode and the second line's visibility, so a recycled
		// row never keeps the layout of its previous region.
		if ((mElement instanceof GeocoderRegion) &&
				((GeocoderRegion) mElement).getGeocoderResult() != null) {
			holder.text.setSingleLine(true);
			holder.text2.setVisibility(TextView.VISIBLE);
			holder.text2.setText(((GeocoderRegion) mElement).getGeocoderResult());
		} else if (mElement.hasCategoryTitle()) {

			holder.text.setSingleLine(false);
			holder.text2.setText(mElement.getCategoryTitle());
			holder.text2.setVisibility(TextView.VISIBLE);
		} else {
			holder.text.setSingleLine(false);
			holder.text2.setVisibility(TextView.GONE);
		}
		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {

		if (mSections != null) {
			if (section >= mSections.length) {
				return 0;
			} else {
				String letter = mSections[section];
				return (mIndexer.get(letter));
			}
		} else {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public void onClick(View view) {
		if (view.getTag() != null) {
			Log.e(getClass(), "TAG: " + (String) view.getTag());

			// Opens the region page as a template-region URL built from the id in the button's
			// tag, with the navigation bar hidden.
			Intent i = new Intent(mContext, WebViewActivity.class);
			String item = (String) view.getTag();
			i.putExtra("url", "template-region://" + item);
			i.putExtra("hideNavigationBar", true);
			mContext.startActivity(i);
		}
	}

	// when set, notifyDataSetChanged() removes all regions without any content
	public void setHideEmptyRegions(boolean aHideEmptyRegions) {
		mHideEmptyRegions = aHideEmptyRegions;
	}

	@Override
	public void notifyDataSetChanged() {

		// The removal is permanent for this adapter: hidden regions only come back through another
		// setElements call.
		if (mHideEmptyRegions) {
			Iterator<Region> iterator = elements.iterator();
			while (iterator.hasNext()) {
				Region r = iterator.next();
				if (!r.hasContent()) {
					iterator.remove();
				}
			}
		}
		// The index is rebuilt before super notifies observers, so the list reads sections that
		// match the filtered elements.
		resetSectionIndexer();
		initializeSectionIndexer();
		super.notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView text;
		TextView text2;
		ImageButton imagebutton;
	}

}
