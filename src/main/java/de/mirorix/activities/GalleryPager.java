/*
 * Shows a swipeable, full-screen pager of images taken from the intent extras. The adapter turns
 * each item into a GalleryFullscreenFragment and resolves plain ids to URLs sized to the screen.
 * Pages register through addGalleryOnPageChangeListener and are told of every scroll state change
 * together with the current position. Listeners whose fragment has been detached are removed while
 * the others are notified.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.fragments.GalleryFullscreenFragment;
import de.mirorix.utils.ImageLoaderManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows images full screen, one page each, to be swiped through. Intent extras:<br/>
 * - "extra_items" String[]: the images, as image ids of the content API or as URIs
 * ("file://...", "http://...")<br/>
 * - "extra_descs" String[] (optional): a description for each image<br/>
 * - "extra_index" int: the image shown first
 */
public class GalleryPager extends ActionBarActivity {

	/**
	 * Told when the pager starts or stops scrolling, so that a page can fade its description.
	 */
	public interface OnGalleryPageChangeListener {
		/**
		 * @param itemPosition the position of the page that is current
		 * @param state one of the ViewPager.SCROLL_STATE_* values
		 */
		void onGalleryPageScrollStateChanged(int itemPosition, int state);
	}

	private ViewPager mViewPager;
	/**
	 * Filled by the pages themselves. Entries are removed only in the scroll callback, so a
	 * destroyed page stays in the list until the next scroll.
	 */
	private List<OnGalleryPageChangeListener> mListeners = new ArrayList<OnGalleryPageChangeListener>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String[] items = getIntent().getStringArrayExtra("extra_items");
		final String[] descriptions = getIntent().getStringArrayExtra("extra_descs");

		// ids are loaded in the size of the screen's longer side
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: a 1080 × 1920 screen loads every id-based image at size 1920.
		final int imageSize = Math.max(metrics.widthPixels, metrics.heightPixels);

		mViewPager = new ViewPager(this);
		// The FragmentStatePagerAdapter needs the pager to have an id to save and restore its
		// pages.
		mViewPager.setId(R.id.fragment_container);
		mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				String item = items[position];
				String url = item.contains("://") ? item : new ImageLoaderManager.ImageToLoad(item, imageSize, true).getUrl();
				// getCount uses items alone, so a descriptions array that is given needs an entry
				// for every item position.
				String description = descriptions != null ? descriptions[position] : null;
				return GalleryFullscreenFragment.newInstance(url, description, position);
			}

			@Override
			public int getCount() {
				return items.length;
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// An explicit iterator lets detached listeners be removed during the loop.
				Iterator<OnGalleryPageChangeListener> iterator = mListeners.iterator();
				while (iterator.hasNext()) {
					OnGalleryPageChangeListener listener = iterator.next();
					// pages the pager has destroyed are detached from this activity and are dropped
					if (listener instanceof Fragment && ((Fragment) listener).getActivity() == null) {
						iterator.remove();
						continue;
					}
					listener.onGalleryPageScrollStateChanged(mViewPager.getCurrentItem(), state);
				}
			}
		});
		setContentView(mViewPager);

		// After recreation the pager restores its own page, so the start index applies only on
		// first creation.
		if (savedInstanceState == null) {
			mViewPager.setCurrentItem(getIntent().getIntExtra("extra_index", 0));
		}
	}

	public void addGalleryOnPageChangeListener(OnGalleryPageChangeListener listener) {
		mListeners.add(listener);
	}
}
