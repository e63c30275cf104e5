/*
 * Shows one gallery image full screen on a pager page, with an optional caption that fades in and
 * out as the user pages. The factory packs the URL, the description and the pager index into
 * arguments, and onCreate unpacks them and fetches the shared image loader. onCreateView binds the
 * views, and onActivityCreated registers with the hosting GalleryPager activity, loads both fade
 * animations and starts the image load. The activity then reports scroll state changes with a page
 * index; only the page whose stored index matches animates its caption, and any other page hides
 * it. onDestroy cancels any pending load.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.activities.GalleryPager;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.ImageLoaderManager;

public class GalleryFullscreenFragment extends Fragment implements GalleryPager.OnGalleryPageChangeListener {

	private static final String BUNDLE_IMAGEURL_KEY = "imageurl-key";
	private static final String BUNDLE_IMAGEDESC_KEY = "imagedesc-key";
	private static final String BUNDLE_POSITION_IN_PAGER_KEY = "positioninpager-key";

	private String mImageUrl;
	private String mImageDescription;
	private int mPositionInPager;

	private ImageView mImageView;
	private TextView mTextViewDescription;

	private Animation mAnimationFadeIn;
	private Animation mAnimationFadeOut;

	private ImageLoader mImageLoader;

	/**
	 * The values go into the arguments bundle so they survive the system recreating the fragment;
	 * a null description means the page shows no caption.
	 */
	public static GalleryFullscreenFragment newInstance(String imageUrl, String description, int positionInPager) {
		final GalleryFullscreenFragment f = new GalleryFullscreenFragment();

		final Bundle args = new Bundle();
		args.putString(BUNDLE_IMAGEURL_KEY, imageUrl);
		args.putString(BUNDLE_IMAGEDESC_KEY, description);
		args.putInt(BUNDLE_POSITION_IN_PAGER_KEY, positionInPager);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mImageUrl = getArguments().getString(BUNDLE_IMAGEURL_KEY);
			mImageDescription = getArguments().getString(BUNDLE_IMAGEDESC_KEY);
			// The -1 default matches no real pager index, so a fragment built without a position
			// hides its caption on every scroll event.
			mPositionInPager = getArguments().getInt(BUNDLE_POSITION_IN_PAGER_KEY, -1);
		}

		// The loader is fetched here so it exists before onActivityCreated starts the display and
		// before onDestroy cancels it.
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.gallery_fullscreen_fragment, container, false);

		mImageView = (ImageView) v.findViewById(R.id.galleryImageViewFull);
		mTextViewDescription = (TextView) v.findViewById(R.id.galleryTextViewDescription);
		// Only a non-null description makes the caption visible; otherwise its visibility is left
		// as the layout defines it.
		if (mImageDescription != null) {
			mTextViewDescription.setVisibility(View.VISIBLE);
			mTextViewDescription.setText(mImageDescription);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((GalleryPager) getActivity()).addGalleryOnPageChangeListener(this);

		// The cast above throws ClassCastException unless the host is a GalleryPager. The page
		// must be registered before scroll events arrive, or it never reacts to paging.
		mAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
		mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {
			// Called when the animation starts
			public void onAnimationStart(Animation animation) {
				// The caption is made visible when the fade-in starts, since it may have been set
				// GONE by an earlier fade-out.
				mTextViewDescription.setVisibility(View.VISIBLE);
			}

			// Called when the animation finishes
			public void onAnimationEnd(Animation animation) {
			}

			// Called when animation repeats itself
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mAnimationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
			// Called when the animation starts
			public void onAnimationStart(Animation animation) {
				// The caption is made visible at the start so a fade-out on a hidden caption still
				// plays.
				mTextViewDescription.setVisibility(View.VISIBLE);
			}

			// Called when the animation finishes
			public void onAnimationEnd(Animation animation) {
				// Setting GONE at the end keeps the caption hidden once the animation stops
				// applying its alpha.
				mTextViewDescription.setVisibility(View.GONE);
			}

			// Called when animation repeats itself
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// The load starts only here, after onCreateView has bound the image view and onCreate has
		// fetched the loader.
		mImageLoader.displayImage(mImageUrl, mImageView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// mImageView is null if the view was never created, and then there is nothing to cancel or
		// clear.
		if (mImageView != null) {
			mImageLoader.cancelDisplayTask(mImageView);
			mImageView.setImageDrawable(null);
		}
	}

	@Override
	public void onGalleryPageScrollStateChanged(int itemPosition, int state) {
		// Example: the page at index 2 gets (2, IDLE) and fades in, (2, DRAGGING) and fades out,
		// and (3, any state) and hides the caption. SCROLL_STATE_SETTLING matches no case and
		// changes nothing.
		if (itemPosition == mPositionInPager && mImageDescription != null) {
			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// clearAnimation stops a fade still running, so the new one starts from its
					// beginning.
					mTextViewDescription.clearAnimation();
					mTextViewDescription.startAnimation(mAnimationFadeIn);
					break;

				case ViewPager.SCROLL_STATE_DRAGGING:
					mTextViewDescription.clearAnimation();
					mTextViewDescription.startAnimation(mAnimationFadeOut);
					break;
			}
		} else {
			mTextViewDescription.setVisibility(View.GONE);
		}
	}

}
