package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

import java.util.Locale;

public final class ShortcutUri extends NavigationUri {

	private TreeType mTreeType; 
	
	public ShortcutUri(TreeType treeType) {
		super("shortcut://" + treeType.name().toLowerCase(Locale.GERMAN));
		mTreeType = treeType;
	}

	@Override
	public Intent createIntent(Context contextFrom, String header, String uri) {
		
		String catName = uri.substring(uri.lastIndexOf('/')+1); // last part
		// replace removes every occurrence of "/" plus catName, not only the trailing one.
		String catId = uri.replace("/".concat(catName),"");
		catId = catId.substring(catId.lastIndexOf('/')+1);
		
		OAApiV2 api = OAApiV2.instance(contextFrom);
		CategoryItem category = null;
		// When the tree is null, both lookups are skipped and the URI is treated as a single
		// object shortcut.
		CategoryItem tree = api.getCategoryTree(contextFrom, mTreeType);
		if(tree != null)
			category = tree.findById(catId);
		// fall back to a search by name or tag
		if (category==null && tree!=null) // by category-NAME
			category = tree.findByNameOrTag(catName);
		
		Intent intent;
		if(category == null)
		{ 
			// single POI-Object shortcut
			intent = new Intent(contextFrom, DetailsTabActivity.class);
			intent.putExtra("objectId", catName);
			intent.putExtra("ACTIVITY_MODE", 10);
		} else {
		// Category shortcut
			if (category.hasChildren()) {
				if (AppProperties.includeWhatWhereFilter()) {
					intent = new Intent(contextFrom, WWFilterActivity.class);
					intent.putExtra("categoryRootId", category.getId());
				} else {
					intent = new Intent(contextFrom, CategoryChooserActivity.class);
					intent.putExtra("addAllOption", 
								AppProperties.showAllObjectsOptionInLists());
					intent.putExtra("categoryRootId", category.getId());
				}
			} else {
				// Goes straight to the list when region filtering is off or the category is the
				// root; otherwise the region chooser comes first.
				if (!AppProperties.includeRegionFilter() || category.isRoot()) {
					intent = new Intent(contextFrom, DetailListTabActivity.class);
					intent.putExtra("categoryIds", category.getId());
					intent.putExtra("ACTIVITY_MODE", 10);
				} else {
					intent = new Intent(contextFrom, de.mirorix.activities.RegionChooserActivity.class);
					intent.putExtra("treeType", mTreeType.name());
					intent.putExtra("categoryName", catName);
					intent.putExtra("categoryIds", category.getId());
					intent.putExtra("headerText", contextFrom.getString(R.string.Region_waehlen));
					return intent; // keeps the region chooser header instead of the passed one
				}
			}
		}
			
		// Reached by every branch except the region chooser, which has already returned with its
		// own header.
		intent.putExtra("headerText", header);
		intent.putExtra("treeType", mTreeType.name());

		return intent;
	}

}
