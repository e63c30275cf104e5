/*
 * Shows bitmap images in a list, each row with a delete button that reports its position through
 * an Integer tag to a click listener supplied by the caller.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	private View.OnClickListener mListener;
	private ArrayList<BitmapDrawable> mElements;

	/**
	 * Swaps the backing list without refreshing, so notifyDataSetChanged has to follow before the
	 * view reads the new size.
	 */
	public void setElements(ArrayList<BitmapDrawable> elements) {
		mElements = elements;
	}

	public ImageAdapter(Context context, View.OnClickListener listener, ArrayList<BitmapDrawable> elements) {
		mListener = listener;
		mElements = elements;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public Object getItem(int position) {
		return mElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BitmapDrawable bmp = mElements.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.shortcomings_image_item, null);
			mHolder = new ViewHolder();
			mHolder.image = (ImageView) convertView.findViewById(R.id.shortcomings_item_image);
			mHolder.delete = (Button) convertView.findViewById(R.id.shortcomings_item_delete_button);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.image.setImageDrawable(bmp);
		// Listener and tag are set on every bind, so a recycled row reports its current position,
		// not the one it was created for.
		mHolder.delete.setOnClickListener(mListener);
		mHolder.delete.setTag(Integer.valueOf(position));

		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		Button delete;
	}
}
