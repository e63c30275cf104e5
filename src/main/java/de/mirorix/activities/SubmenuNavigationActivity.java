/*
 * Shows a submenu as a navigation screen. It gives AbstractNavigationActivity the menu from the
 * launching intent, plus the submenu's own background, margins, layout type and divider color.
 */
package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.SeasonalUtils;

public class SubmenuNavigationActivity extends AbstractNavigationActivity {
	@Override
    public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.submenu_navigation_activity);
		initializeUI(getResources().getConfiguration());
	}

    @Override
    protected int getBackgroundImageResId() {
        return SeasonalUtils.getTableBackgroundId();
    }

    @Override
    public NavigationItem getNavigationMenu() {
        // Reads the NavigationItem the caller put under "navigationMenu"; the result is null if
        // the extra is absent.
        return getIntent().getParcelableExtra("navigationMenu");
    }

	@Override
	public float getMarginTop() {
		// Margins are stored as string resources and parsed as floats, so a non-numeric value
		// throws NumberFormatException here.
		return Float.parseFloat(getResources().getString(R.string.submenulist_margin_top_percent));
	}
	
	@Override
	public float getMarginBottom() {
		return Float.parseFloat(getResources().getString(R.string.submenulist_margin_bottom_percent));
	}

	@Override
	public MenuLayoutType getLayoutType() {
		return MenuLayoutType.getSubmenuLayoutType();
	}

	@Override
	public boolean alignBackgroundImageOnTop() {
		return AppProperties.alignSubmenuBackgroundImageOnTop();
	}

	@Override
	public int getTableDividerColorId() {
		return R.color.table_divider_color_submenu;
	}
}
