// Stand-in for the map library's SupportMapFragment, written from the app's use of it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Fragment holding a map. Its view is a plain light area that draws no map content; the map
 * lives as long as the fragment and keeps its camera when the view is made anew.
 */
public class SupportMapFragment extends Fragment {
	private static final int BACKGROUND_COLOR = 0xffeeebe4;

	private GoogleMap mMap;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(BACKGROUND_COLOR);
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
		return view;
	}

	/**
	 * @return the map, or null while the fragment has no view
	 */
	public GoogleMap getMap() {
		return getView() == null ? null : mMap;
	}
}
