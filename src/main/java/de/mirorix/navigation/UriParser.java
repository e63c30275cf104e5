/*
 * Static helpers that pull parameters out of navigation URIs: a comma-separated source_ids query
 * and a bracketed top tip filter.
 */
package de.mirorix.navigation;

import android.net.Uri;

import de.mirorix.application.AppProperties;
import de.mirorix.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UriParser {
	
	public static String[] parseSourceIds(String uri) {
		String[] interestTopIds = null;
		if (uri.contains("?")) {
			Uri realUri = Uri.parse(uri);
			Log.e(UriParser.class, "parsed Uri: " + realUri.toString());

			String sourceIds = realUri.getQueryParameter("source_ids");

			if (sourceIds != null) {
				Log.e(UriParser.class, sourceIds);
				// The value "1,2,3" yields three ids.
				interestTopIds = sourceIds.split(",");
				if (interestTopIds != null && interestTopIds.length > 0)
					Log.e(UriParser.class, " " + interestTopIds.length);
				else
					interestTopIds = null;
			}
		}
		return interestTopIds;
	}

	public static String extractToptipFilter(String uri) {		
		try {
			uri = URLDecoder.decode(uri, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String toptipFilter = uri.replace("menu://toptips", "");
		toptipFilter = toptipFilter.replace(AppProperties.getApiSettings().getApiKey().concat("://categories/toptips"), "");
		toptipFilter = toptipFilter.replace(AppProperties.getApiSettings().getApiKey().concat("://categories/toptipps"), "");
		// Only checks that both brackets occur somewhere, then drops the first and last character;
		// the example above yields "name='Lakes'".
		if (toptipFilter.length() > 0 && toptipFilter.contains("[") && toptipFilter.contains("]")) {
			toptipFilter = toptipFilter.substring(1, toptipFilter.length() - 1);
		} else {
			toptipFilter = null;
		}
		return toptipFilter;
	}
}
