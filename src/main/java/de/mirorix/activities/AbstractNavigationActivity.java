package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.iconnav.NavigationListFragment;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.ImageLoader;

/**
 * A menu screen: a background image with the navigation menu placed between a top and a bottom
 * margin (in percent of the screen height). A click on a menu item opens its submenu or its
 * screen.
 */
public abstract class AbstractNavigationActivity extends ActionBarActivity
		implements NavigationItemsHelper.NavigationItemClickListener {

	private static final String NAVIGATION_FRAGMENT_TAG = "navigation";

	/** The background image of the menu screen. */
	protected abstract int getBackgroundImageResId();

	/** The menu shown on this screen. */
	public abstract NavigationItem getNavigationMenu();

	/** Top margin of the menu in percent of the screen height. */
	public abstract float getMarginTop();

	/** Bottom margin of the menu in percent of the screen height. */
	public abstract float getMarginBottom();

	public abstract MenuLayoutType getLayoutType();

	public abstract boolean alignBackgroundImageOnTop();

	/** Colour resource id of the menu's dividers. */
	public abstract int getTableDividerColorId();

	/**
	 * Lays out the background, the margins for the orientation and the menu; called after the
	 * content view is set.
	 */
	protected void initializeUI(final Configuration newConfig) {
		String header = getIntent().getStringExtra("headerText");
		if (header != null) {
			setActionBarTitle(header);
		}
		ImageView background = (ImageView) findViewById(R.id.navigation_background_image);
		ImageLoader.setFullscreenImage(this, background, getBackgroundImageResId());
		if (alignBackgroundImageOnTop()) {
			background.setPadding(0, DimensionUtils.getPaddingForCorrectScaling(this) - 1, 0, 0);
		} else {
			background.setPadding(0, 0, 0, DimensionUtils.getPaddingForCorrectScaling(this));
		}

		float marginBottom = getMarginBottom();
		float marginTop = DimensionUtils.getMarginTop(getLayoutType(), getMarginTop(), marginBottom, this);
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape) {
			marginTop = 0;
			marginBottom = 0;
		}
		background.setVisibility(landscape ? View.GONE : View.VISIBLE);
		findViewById(R.id.navigation_placeholder_top).setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, marginTop));
		findViewById(R.id.navigation_fragment_container).setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100 - marginTop - marginBottom));

		NavigationListFragment fragment = (NavigationListFragment) getSupportFragmentManager()
				.findFragmentByTag(NAVIGATION_FRAGMENT_TAG);
		boolean isNew = fragment == null;
		if (isNew) {
			fragment = new NavigationListFragment();
		}
		fragment.setNavigationMenu(getNavigationMenu());
		fragment.setNavigationItemClickListener(this);
		fragment.setDividerColor(getTableDividerColorId());
		fragment.setDisplayIcons(getLayoutType() != MenuLayoutType.LIST);
		if (isNew) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.navigation_fragment_container, fragment, NAVIGATION_FRAGMENT_TAG).commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initializeUI(newConfig);
	}

	@Override
	public void onNavigationItemClicked(NavigationItem item) {
		Intent intent;
		if (item.isMenu()) {
			intent = new Intent(this, SubmenuNavigationActivity.class);
			intent.putExtra("navigationMenu", item);
			intent.putExtra("headerText", item.getTitle());
		} else {
			intent = NavigationItemsHelper.getIntentFromUri(this, item.getUri(), item.getTitle());
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
}
