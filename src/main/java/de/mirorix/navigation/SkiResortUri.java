/*
 * Handles exactly two menu URIs, the snow report and the ski resort list, and both open
 * DetailListTabActivity over the ski resort category ids. The factories set a flag and a header
 * string resource. createIntent loads the ski resort category tree and fills in the extras only
 * when it yields ids.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

public final class SkiResortUri extends NavigationUri {

	private boolean mIsSnowReport;
	private int mHeaderResId;
	
	private SkiResortUri(String id) {
		super("menu://" + id);
	}
	
	public static SkiResortUri createSnowReportUri() {
		SkiResortUri result = new SkiResortUri("snowreport");
		result.mIsSnowReport = true;
		result.mHeaderResId = R.string.Schneebericht;
		return result;
	}
	
	public static SkiResortUri createSkiResortListUri() {
		SkiResortUri result = new SkiResortUri("skiresortsList");
		result.mIsSnowReport = false;
		result.mHeaderResId = R.string.Skigebiete;
		return result;
	}
	
	@Override
	public boolean canHandleUri(String uri) {
		// Unlike the base prefix test, this rejects a URI with any suffix or query; a null uri
		// gives false.
		return mScheme.equals(uri); // scheme should be exactly same, so here
									// equals is tested
	}

	@Override
	public Intent createIntent(Context contextFrom, String title, String uri) {
		Log.e(SkiResortUri.class, "trying to find positions for snowreport");
		
		OAApiV2 api = OAApiV2.instance(contextFrom);
		CategoryItem skiCategories = api.getCategoryTree(contextFrom, TreeType.SKIRESORT);
		// A missing tree leaves the ids null.
		String skiCategoryId = skiCategories == null ? null : skiCategories.getIdOrChildIds();
		Intent intent = new Intent(contextFrom, DetailListTabActivity.class);
		// Without ids the intent is still returned, but it carries no category, flag or header
		// extras.
		if (skiCategoryId != null) {
			intent.putExtra("categoryIds", skiCategoryId);
			intent.putExtra("snowreport", mIsSnowReport);
			intent.putExtra("treeType", TreeType.SKIRESORT.name());
			intent.putExtra("headerText", contextFrom.getString(mHeaderResId));
		}
		return intent;
	}

}
