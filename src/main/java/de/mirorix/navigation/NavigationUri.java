/*
 * Base for URI handlers: each holds a prefix and by default claims any non-null URI starting with
 * it, while subclasses build the intent.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

public abstract class NavigationUri {

	protected String mScheme;

	protected NavigationUri(String scheme) {
		this.mScheme = scheme;
	}
	
	public boolean canHandleUri(String uri) {
		return uri != null && uri.startsWith(mScheme);
	}
	
	public abstract Intent createIntent(Context contextFrom, String title, String uri);
	
}
