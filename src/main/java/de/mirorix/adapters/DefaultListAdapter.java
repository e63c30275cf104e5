/*
 * Adapts a list of strings to a list view, one TextView per row built by createRow and recycled
 * through convertView. The adapter holds the caller's list itself, so getCount and getView always
 * read its current contents.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.utils.DimensionUtils;

import java.util.List;

/**
 * Rows of a plain menu list: one text per row, styled like the app's other menu lists. The list
 * is not copied, so items added to it show after notifyDataSetChanged.
 */
public class DefaultListAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<String> mItems;

	public DefaultListAdapter(Context context, List<String> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so a row's id changes when items are inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast to TextView. This adapter only ever hands out rows made by
		// createRow.
		TextView row = convertView != null ? (TextView) convertView : createRow(mContext);
		row.setText(getItem(position));
		// Rows alternate their background where the app's table colours differ.
		row.setBackgroundResource(AppProperties.getMenuBackground(position));
		return row;
	}

	/** A row of the app's lists: one line of text in the list colours. */
	public static TextView createRow(Context context) {
		TextView row = new TextView(context);
		// Padding and minimum height are given in dp and converted for the screen density. At
		// density 2, 12 dp of padding becomes 24 px.
		int padding = DimensionUtils.dpToPx(context, 12);
		row.setPadding(padding, padding, padding, padding);
		row.setMinHeight(DimensionUtils.dpToPx(context, 48));
		row.setGravity(Gravity.CENTER_VERTICAL);
		// With one argument, setTextSize takes scaled pixels, so the text follows the user's font
		// size setting.
		row.setTextSize(18);
		// The selector picks the text colour by the row's state, such as pressed or not.
		row.setTextColor(context.getResources().getColorStateList(R.color.list_text_selector));
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
