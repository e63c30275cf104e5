package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.SubMenuListActivity;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

public final class TopTipUri extends NavigationUri {

	public TopTipUri() {
		super("menu://toptips");
	}

	@Override
	public Intent createIntent(Context contextFrom, String header, String uri) {
		Intent intent;
		String toptipFilter = UriParser.extractToptipFilter(uri);
		if (toptipFilter != null && (toptipFilter.startsWith("prefix=") || toptipFilter.startsWith("tagPrefix="))) {
			// instead of sublist, filter
			intent = createSubMenuIntent(contextFrom, header, uri);
			intent.putExtra("toptip_filter", toptipFilter);
		} else if (toptipFilter != null && (toptipFilter.startsWith("name=") || toptipFilter.startsWith("tag="))) {
			// Category Name or Category Tag use
			String catName = "";
			if (toptipFilter.startsWith("name=")) {
				// replace removes every occurrence of "name=", not only the leading one; the tag
				// branch behaves the same way.
				catName = toptipFilter.replace("name=", "");
			} else if (toptipFilter.startsWith("tag=")) {
				catName = toptipFilter.replace("tag=", "");
			}
			// For the filter "name='Lakes'", the value "'Lakes'" becomes "Lakes"; a value shorter
			// than two characters throws here.
			catName = catName.substring(1, catName.length() - 1); // remove
																	// leading
																	// and
																	// trailing
																	// '
			String headerText = !toptipFilter.startsWith("tag=") ? catName : header;
			// Name filters use the category name as the header, while tag filters keep the header
			// that was passed in.
			intent = createDetailListIntent(contextFrom, headerText, catName);
		} else {
			// When the top tip tree loads, the list shows its root category by name.
			CategoryItem categoryTree = OAApiV2.instance(contextFrom).getCategoryTree(contextFrom, TreeType.TOPTIP);
			if (categoryTree != null) {
				intent = createDetailListIntent(contextFrom, header, categoryTree.getName());
			} else {
				// all toptips menu
				intent = createSubMenuIntent(contextFrom, header, uri);
			}
		}
		return intent;
	}

	private Intent createDetailListIntent(Context contextFrom, String header, String categoryName) {
		Intent intent;
		intent = new Intent(contextFrom, DetailListTabActivity.class);
		intent.putExtra("headerText", header);
		intent.putExtra("treeType", TreeType.TOPTIP.name());
		intent.putExtra("categoryName", categoryName);
		intent.putExtra("ACTIVITY_MODE", 10);
		return intent;
	}

	private Intent createSubMenuIntent(Context contextFrom, String header, String uri) {
		Intent intent;
		intent = new Intent(contextFrom, de.mirorix.activities.SubMenuListActivity.class);
		intent.putExtra("headerText", header);
		intent.putExtra("treeType", TreeType.TOPTIP.name());
		intent.putExtra("ACTIVITY_MODE", 14);

		// also pass source_ids if present
		String[] interestTopIds = UriParser.parseSourceIds(uri);
		if (interestTopIds != null) {
			intent.putExtra("source_ids", interestTopIds);
		}
		return intent;
	}

}
