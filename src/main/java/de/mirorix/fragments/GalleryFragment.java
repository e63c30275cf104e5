/*
 * Lists the images of the current detail object as a grid of square thumbnails and opens the
 * full-screen pager at the tapped image. onCreate prepares the image loader, the thumbnail size
 * and the adapter before the view exists. onResume and onNewDetailedData refill mImages from the
 * details screen's data, keeping only images with an id, and then notify the adapter. Because the
 * adapter reads mImages directly, the list and the grid show the same entries. onItemClick passes
 * the ids and descriptions of all images in list order, together with the tapped position.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GalleryPager;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;
import de.mirorix.utils.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Images tab of the details screen: the object's images as a grid of thumbnails; a tap opens them
 * full screen in the GalleryPager.
 */
public class GalleryFragment extends SherlockFragment implements IDetailsFragment, AdapterView.OnItemClickListener {

	/**
	 * Shared with the adapter and onItemClick; the shown code only clears and refills it and never
	 * replaces it, so the adapter keeps seeing the same list.
	 */
	private List<Images.Image> mImages = new ArrayList<Images.Image>();
	private ImageAdapter mAdapter;
	private ImageLoader mImageLoader;
	/**
	 * Pixel side of a thumbnail, taken from R.dimen.image_thumbnail_size; it serves as the grid's
	 * column width, as the cell size and as the requested image size.
	 */
	private int mThumbnailSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageLoader = ImageLoaderManager.getImageLoaderInstance(getActivity());
		mThumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mAdapter = new ImageAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout rootLayout = new FrameLayout(getActivity());

		GridView gridView = new GridView(getActivity());
		gridView.setColumnWidth(mThumbnailSize);
		gridView.setNumColumns(GridView.AUTO_FIT);
		// AUTO_FIT with a fixed column width fits as many columns as the width allows.
		// STRETCH_SPACING puts the leftover width into the gaps, so the cells stay mThumbnailSize
		// square.
		gridView.setStretchMode(GridView.STRETCH_SPACING);
		gridView.setHorizontalSpacing(4);
		gridView.setVerticalSpacing(4);
		gridView.setPadding(4, 4, 4, 4);
		gridView.setGravity(Gravity.CENTER);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);

		TextView emptyView = new TextView(getActivity());
		emptyView.setText(R.string.Noch_keine_Bilder_vorhanden);
		emptyView.setGravity(Gravity.CENTER);
		// The grid hides itself and shows this text while the adapter is empty; the text must also
		// be added to the layout below to be visible.
		gridView.setEmptyView(emptyView);

		rootLayout.addView(gridView);
		rootLayout.addView(emptyView);
		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The data may have arrived while this tab was not shown.
		DetailedTourOrPoi detailData = ((DetailsTabActivity) getActivity()).getCurrentObjectData();
		if (detailData != null) {
			onNewDetailedData(detailData);
		}
	}

	@Override
	public void onNewDetailedData(DetailedTourOrPoi detailedTourOrPoi) {
		mImages.clear();
		if (detailedTourOrPoi.getImages() != null) {
			// only images with an id can be loaded
			for (Images.Image image : detailedTourOrPoi.getImages().getImage()) {
				if (image.getId() != null) {
					mImages.add(image);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNewDetailedDataAsync(DetailedTourOrPoi detailedTourOrPoi) {
		// Nothing to prepare off the UI thread: the thumbnails are loaded by the image loader.
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: with three images and a tap on the second one, the pager gets three ids, three
		// descriptions and index 1, since position is the index into mImages.
		String[] ids = new String[mImages.size()];
		String[] descriptions = new String[mImages.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = mImages.get(i).getId();
			descriptions[i] = mImages.get(i).getDescription();
		}

		Intent intent = new Intent(getActivity(), GalleryPager.class);
		intent.putExtra("extra_items", ids);
		intent.putExtra("extra_descs", descriptions);
		intent.putExtra("extra_index", position);
		startActivity(intent);
	}

	/**
	 * Square thumbnails of mImages.
	 */
	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(getActivity());
				imageView.setLayoutParams(new AbsListView.LayoutParams(mThumbnailSize, mThumbnailSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) convertView;
			}

			// the image's title tells what it shows
			imageView.setContentDescription(mImages.get(position).getDescription());
			String url = new ImageLoaderManager.ImageToLoad(mImages.get(position).getId(), mThumbnailSize).getUrl();
			mImageLoader.displayImage(url, imageView);

			return imageView;
		}
	}
}
