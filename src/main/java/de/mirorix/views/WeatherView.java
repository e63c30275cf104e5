/*
 * Builds a tappable grid of weather icons inside a vertical LinearLayout. Both constructors call
 * init, which creates one ImageView per WeatherItem, tags each with its item, and then adds the
 * images row by row with 1-pixel separators between them. setOnItemClickListener later attaches
 * click handlers to those same images and reads each view's tag to pass the item's localized name
 * to the listener.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mirorix.alpregio.TirolerWanderhotels.R;

import java.util.Vector;

public class WeatherView extends LinearLayout {

	/**
	 * Holds the images in getAllItems order, so the image in row i and column j sits at index i *
	 * columnCount + j.
	 */
	private Vector<ImageView> mImages;
	private Context mContext;

	public WeatherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public WeatherView(Context context) {
		super(context);
		// Views created in code always get 4 columns.
		init(context, 4);
	}

	/**
	 * Each call replaces the click listener on every image. A null listener leaves any earlier
	 * listeners in place.
	 */
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener != null) {
			for (int i = 0; i < mImages.size(); i++) {
				final ImageView image = mImages.get(i);
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(mContext.getString(((WeatherItem) v.getTag()).getNameId()));
					}
				});
			}
		}
	}

	private void init(Context context, AttributeSet attrs) {
		// Reads the first Grid attribute as the column count, falling back to 4 when it is not
		// set.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.Grid);
		int columnCount = attributes.getInt(0, 4);
		attributes.recycle();

		init(context, columnCount);
	}

	private void init(Context context, int columnCount) {

		// Shared by the view itself, every image and every row. Each image has weight 1 and each
		// row has weightSum columnCount, so each image takes 1/columnCount of the row width.
		LayoutParams imageParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,
				1f);

		LayoutParams horizontalSeparatorParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				1);

		LayoutParams verticalSeparatorParams = new LayoutParams(
				1,
				LayoutParams.MATCH_PARENT);

		setLayoutParams(imageParams);
		setOrientation(LinearLayout.VERTICAL);
		mContext = context;

		Vector<WeatherItem> items = WeatherItem.getAllItems();

		mImages = new Vector<ImageView>(items.size());

		for (int i = 0; i < items.size(); i++) {
			WeatherItem item = items.get(i);

			ImageView image = new ImageView(mContext);
			image.setLayoutParams(imageParams);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setClickable(true);
			image.setBackgroundResource(R.color.list_white_background_selector);
			image.setImageResource(item.getDrawableId());
			// These padding values are raw pixels.
			image.setPadding(0, 30, 0, 30);
			// The click handler casts this tag back to WeatherItem, so every image must carry one.
			image.setTag(item);
			mImages.add(image);
		}

		// Lay the images out in full rows, each followed by a separator line
		int rowCount = mImages.size() / columnCount;
		// Integer division drops any partial last row. With 16 items and 4 columns there are 4
		// rows. With 5 columns there are 3 rows, and the 16th image is never added. A column count
		// of 0 makes the division throw.
		for (int i = 0; i < rowCount; i++) {
			LinearLayout horizontalLayout = new LinearLayout(context);
			horizontalLayout.setLayoutParams(imageParams);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			horizontalLayout.setGravity(Gravity.CENTER);
			horizontalLayout.setWeightSum(columnCount);
			for (int j = 0; j < columnCount; j++) {
				ImageView image = mImages.get(i * columnCount + j);
				horizontalLayout.addView(image);
				// A vertical separator follows every image, including the last one in the row.
				horizontalLayout.addView(createSeparator(verticalSeparatorParams));
			}
			addView(horizontalLayout);
			addView(createSeparator(horizontalSeparatorParams));
		}
	}

	/**
	 * Returns a new View on every call, because a view can be added to only one parent.
	 */
	private View createSeparator(LinearLayout.LayoutParams layoutParams) {
		View separator = new View(mContext);
		separator.setLayoutParams(layoutParams);
		separator.setBackgroundResource(R.color.light_gray);
		return separator;
	}

	/**
	 * Pairs a drawable resource id with a string resource id for the same weather state.
	 */
	private static class WeatherItem {
		private int mDrawableId;
		private int mNameId;

		public WeatherItem(int drawableId, int nameId) {
			mDrawableId = drawableId;
			mNameId = nameId;
		}

		/**
		 * Builds a new list of 16 items on each call. The list order sets each icon's place in the
		 * grid.
		 */
		public static Vector<WeatherItem> getAllItems() {
			Vector<WeatherItem> items = new Vector<WeatherItem>();
			items.add(new WeatherItem(R.drawable.weather_a, R.string.weather_a));
			items.add(new WeatherItem(R.drawable.weather_c, R.string.weather_c));
			items.add(new WeatherItem(R.drawable.weather_e, R.string.weather_e));
			items.add(new WeatherItem(R.drawable.weather_f, R.string.weather_f));
			items.add(new WeatherItem(R.drawable.weather_i, R.string.weather_i));
			items.add(new WeatherItem(R.drawable.weather_l, R.string.weather_l));
			items.add(new WeatherItem(R.drawable.weather_m, R.string.weather_m));
			items.add(new WeatherItem(R.drawable.weather_n, R.string.weather_n));
			items.add(new WeatherItem(R.drawable.weather_p, R.string.weather_p));
			items.add(new WeatherItem(R.drawable.weather_q, R.string.weather_q));
			items.add(new WeatherItem(R.drawable.weather_r, R.string.weather_r));
			items.add(new WeatherItem(R.drawable.weather_s, R.string.weather_s));
			items.add(new WeatherItem(R.drawable.weather_t, R.string.weather_t));
			items.add(new WeatherItem(R.drawable.weather_u, R.string.weather_u));
			items.add(new WeatherItem(R.drawable.weather_v, R.string.weather_v));
			items.add(new WeatherItem(R.drawable.weather_w, R.string.weather_w));
			return items;
		}

		public int getDrawableId() {
			return mDrawableId;
		}

		public int getNameId() {
			return mNameId;
		}
	}

	public interface OnItemClickListener {

		public void onItemClick(String item);
	}
}
