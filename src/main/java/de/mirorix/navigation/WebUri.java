/*
 * Opens web-like URIs in WebViewActivity, setting two flags from the scheme this instance was
 * registered with and passing the percent-decoded address.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class WebUri extends NavigationUri {

	public WebUri(String scheme) {
		super(scheme + "://");
	}
	
	@Override
	public Intent createIntent(Context contextFrom, String header, String uri) {
		Intent result = new Intent(contextFrom, WebViewActivity.class);
		result.putExtra("headerText", header);
		// The flags depend on this handler's scheme, not on the uri argument.
		boolean isNewActivity = mScheme.equals("file-newcontroller://");
		result.putExtra("loadInNewActivityInstance", isNewActivity);
		boolean containsNavigationBar = mScheme.equals("http-nonavigation://");
		result.putExtra("hideNavigationBar", containsNavigationBar);
		if(containsNavigationBar) {
			uri = uri.replaceFirst("-nonavigation", "");
		}
		try {
			// If decoding fails, the exception is printed and no url extra is set.
			result.putExtra("url", URLDecoder.decode(uri, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

}
