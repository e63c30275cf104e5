package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Vertical list of rows, one per {@link NamedItem}, showing its name and, if it has one, its
 * description below. A tap on a row reports its item. Unlike a ListView it shows all rows, so it
 * can sit in a scroll view.
 */
public class NamedItemsView extends LinearLayout {

	/** Hears taps on the rows. */
	public interface OnItemClickListener {
		void onItemClick(NamedItem item);
	}

	/**
	 * An entry with an id, a name and an optional description.
	 */
	public static class NamedItem implements Parcelable {

		private final int mId;
		private final String mName;
		private final String mDescription;

		public NamedItem(int id, String name) {
			this(id, name, null);
		}

		public NamedItem(int id, String name, String description) {
			mId = id;
			mName = name;
			mDescription = description;
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		/** The description, or null. */
		public String getDescription() {
			return mDescription;
		}

		public static final Parcelable.Creator<NamedItem> CREATOR = new Parcelable.Creator<NamedItem>() {
			public NamedItem createFromParcel(Parcel in) {
				return new NamedItem(in.readInt(), in.readString(), in.readString());
			}

			public NamedItem[] newArray(int size) {
				return new NamedItem[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mId);
			dest.writeString(mName);
			dest.writeString(mDescription);
		}
	}

	public NamedItemsView(Context context) {
		this(context, null);
	}

	public NamedItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// the theme's list divider between the rows
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		setDividerDrawable(a.getDrawable(0));
		a.recycle();
		setShowDividers(SHOW_DIVIDER_MIDDLE);
	}

	/**
	 * Shows a row for each item, in order, in place of the rows shown before; a tap on a row is
	 * reported to the listener.
	 */
	public void setElements(List<NamedItem> items, final OnItemClickListener listener) {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
		int rowBackground = a.getResourceId(0, 0);
		a.recycle();

		for (final NamedItem item : items) {
			View row = inflater.inflate(android.R.layout.simple_list_item_2, this, false);
			((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
			TextView description = (TextView) row.findViewById(android.R.id.text2);
			if (item.getDescription() != null) {
				description.setText(item.getDescription());
			} else {
				description.setVisibility(GONE);
			}
			row.setBackgroundResource(rowBackground);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(item);
				}
			});
			addView(row);
		}
	}
}
