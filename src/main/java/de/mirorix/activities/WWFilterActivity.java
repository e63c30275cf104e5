/*
 * Hosts a filter fragment for choosing a category and a region. It restores the last choices from
 * shared preferences kept separately per tree type, and saves new choices as the fragment reports
 * them through the listener callbacks. onCreate reads the intent extras, loads the stored choices,
 * may substitute a default region, builds the fragment and registers itself as its listener. The
 * reset menu item is forwarded to that fragment. Region choices that come with a geocoder result
 * are also put at the front of a bounded, deduplicated history string separated by "&".
 */
package de.mirorix.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TreeType;
import de.mirorix.uifilter.IWWFilterFragmentListener;
import de.mirorix.uifilter.WWFilterFragmentBase;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.Log;

import java.util.HashSet;
import java.util.Set;

public class WWFilterActivity extends ActionBarActivity implements IWWFilterFragmentListener {

    /**
     * Base file name; onCreate appends "_" and the tree type name, e.g.
     * "preferences_ww_filter_TOUR", so each tree type keeps its own stored choices.
     */
    public static final String PREFERENCES_WW_FILTER = "preferences_ww_filter";

    public static final String PREFERENCE_KEY_SELECTED_CATEGORY_NAME = "selected_category_name";
    public static final String PREFERENCE_KEY_SELECTED_CATEGORY_IDS = "selected_category_ids";
    public static final String PREFERENCE_KEY_SELECTED_REGION_NAME = "selected_region_name";
    public static final String PREFERENCE_KEY_SELECTED_REGION_ID = "selected_region_id";
    public static final String PREFERENCE_KEY_LAST_USED_REGIONS = "last_searched";

    private SharedPreferences mPreferences;
    private WWFilterFragmentBase mFragment;

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.fragment_activity);

        // required data
        String[] sourceIds = getIntent().getStringArrayExtra("source_ids");
        // A missing extra falls back to TOUR, but a name matching no TreeType constant makes
        // valueOf throw IllegalArgumentException.
        String treeTypeName = getIntent().getStringExtra("treeType");
        TreeType treeType;
        if (treeTypeName != null) {
            treeType = TreeType.valueOf(treeTypeName);
        } else {
            treeType = TreeType.TOUR;
        }

        String categoryRootId = getIntent().getStringExtra("categoryRootId");

        setActionBarTitle(treeType == TreeType.TOUR ? R.string.Touren_finden : R.string.Finden);

        String preferencesKey = PREFERENCES_WW_FILTER + "_" + treeType.name();
        // Must be assigned before the fragment exists, because the listener callbacks write
        // through mPreferences.
        mPreferences = getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);

        String selectedCategoryIds = mPreferences.getString(PREFERENCE_KEY_SELECTED_CATEGORY_IDS, null);
        String selectedCategName = mPreferences
                .getString(PREFERENCE_KEY_SELECTED_CATEGORY_NAME, null);

        String selectedRegionId = mPreferences.getString(PREFERENCE_KEY_SELECTED_REGION_ID, null);
        String selectedRegionName = mPreferences.getString(PREFERENCE_KEY_SELECTED_REGION_NAME,
                null);

		// Only the ICONGRIDADAC layout gets a default region, and only when none is stored: the
		// current position if a last known location exists, otherwise all regions.
		MenuLayoutType layoutType = MenuLayoutType.getMenuLayoutType();
		if (layoutType == MenuLayoutType.ICONGRIDADAC){
			if (selectedRegionId == null) {
				if (LocationManagement.instance().getLastKnownLocation() != null) {
					selectedRegionId = "useUserLocationAsRegion";
					selectedRegionName = getString(R.string.Aktuelle_Position);
				} else {
					selectedRegionId = "useAllRegions";
					selectedRegionName = getString(R.string.Alle_Regionen);
				}
			}
       	}
        // Stored values may still be null here and are handed to the fragment unchanged.
        mFragment = WWFilterFragmentBase.newInstance(treeType, categoryRootId,
                                    sourceIds, selectedCategoryIds, selectedCategName,
                                    selectedRegionId, selectedRegionName);
        // Makes the fragment's onWhatSelected and onWhereSelected calls land in this activity,
        // which persists them.
        mFragment.setWWFilterFragmentListener(WWFilterActivity.this);

        setAsFirstFragment(mFragment);

        if (AppProperties.includeAdMob()) {
            new AdsFullscreenManager(this);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.reset_menu, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Reset is delegated to the fragment; every other item goes to the superclass.
        if (item.getItemId() == R.id.reset_menu_item) {
            mFragment.reset();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Puts the new id (plus "_" and a non-empty geocoder result) first, then keeps older entries
     * whose id is not yet listed, scanning at most 19. Example: stored "a_X&b&a_Y", selecting "c"
     * with "Z" gives "c_Z&a_X&b", because the second "a" is a duplicate.
     */
    private void storeSelectedRegionAsLastUsed(String selectedRegionId, String geocoderResult) {
        Set<String> regionsInList = new HashSet<String>();
        String lastSearchedString = mPreferences.getString(PREFERENCE_KEY_LAST_USED_REGIONS, "");
        // An empty stored string yields one empty element, which the length check below skips.
        String[] lastSearchedIds = lastSearchedString.split("&");
        int maxElements = 20;
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(selectedRegionId);
        regionsInList.add(selectedRegionId);
        if (geocoderResult != null && geocoderResult.length() > 0) {
            sBuilder.append("_").append(geocoderResult);
        }
        for (int i = 0; i < lastSearchedIds.length && i < maxElements-1; i++) {
            // Only the text up to the next "_" after the id is carried over, so a name containing
            // "_" is shortened.
            String[] idAndRgName = lastSearchedIds[i].split("_");
            if (idAndRgName.length > 0 && idAndRgName[0].length() > 0) {
                String id = idAndRgName[0];
                if (!regionsInList.contains(id)) {
                    sBuilder.append("&").append(id);
                    regionsInList.add(id);
                    if (idAndRgName.length > 1) {
                        sBuilder.append("_").append(idAndRgName[1]);
                    }
                }
            }
        }

        // commit writes synchronously before returning.
        mPreferences.edit().putString(PREFERENCE_KEY_LAST_USED_REGIONS, sBuilder.toString()).commit();
        Log.e(WWFilterActivity.this.getClass(), "Stored: " + sBuilder.toString());
    }

    public void onWhatSelected(String categoryIds, String categoryName) {
        mPreferences.edit()
                .putString(PREFERENCE_KEY_SELECTED_CATEGORY_IDS, categoryIds)
                .putString(PREFERENCE_KEY_SELECTED_CATEGORY_NAME, categoryName).commit();
    }

    public void onWhereSelected(String regionId, String name, String geocoderResult) {
        mPreferences.edit().putString(PREFERENCE_KEY_SELECTED_REGION_ID, regionId)
                .putString(PREFERENCE_KEY_SELECTED_REGION_NAME, name).commit();
        // Only choices that come with a geocoder result reach the history. An empty result still
        // adds the id, just without a name part.
        if (geocoderResult != null) {
            storeSelectedRegionAsLastUsed(regionId, geocoderResult);
            Log.e(WWFilterActivity.this.getClass(), "geocoderResult is " + geocoderResult);
        } else {
            Log.e(WWFilterActivity.this.getClass(), "geocoderResult is null");
        }
    }
}
