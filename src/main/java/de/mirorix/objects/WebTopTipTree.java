/*
 * Turns a web top-tip response into a category tree and into a request map of tip ids per
 * category.
 */
package de.mirorix.objects;

import de.mirorix.api.ITransformableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebTopTipTree implements ITransformableObject<CatTree> {
	private ArrayList<TopTipCategory> tag;

	@Override
	public CatTree transform() {
		CatTree result = null;
		// A null tag list yields a null tree, not an empty one.
		if (tag != null) {
			result = new CatTree();
			result.setCategory(new ArrayList<Category>());
			for (TopTipCategory c : tag) {
				Category category = new Category();
				category.setId(c.id);
				// The title becomes the category name, and the category's own name becomes its
				// tag.
				category.setName(c.title);
				category.setTag(c.name);
				result.getCategory().add(category);
			}
		}
		return result;
	}

	public Map<String, List<String>> getRequestMap() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// Categories without data are left out, giving an empty map if none have any; a null or
		// empty tag list gives null instead.
		if (tag != null && tag.size() > 0) for (TopTipCategory c : tag) {
			if (c.data != null && c.data.size() > 0) {
				List<String> ids = new ArrayList<String>();
				for (TopTipData data : c.data)
					ids.add(data.id);
				result.put(c.id, ids);
			}
		}
		else result = null;
		return result;
	}

	public class TopTipCategory {
		private String id;
		private String name;
		private String title;
		private ArrayList<TopTipData> data;
	}

	public class TopTipData {
		private String id;
	}
}
