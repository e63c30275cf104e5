// Stand-in for the map library's MapsInitializer, written from the app's use of it.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * The library needs this call before its factories are used. The stand-in's factories need no
 * set-up, so there is nothing to prepare.
 */
public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
