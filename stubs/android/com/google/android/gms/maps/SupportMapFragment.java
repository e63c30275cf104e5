// Stand-in for the map library's SupportMapFragment, written from the app's use of it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment holding a map. Its view is a plain light area showing the map's tiles, lines, markers
 * and info window ({@link MapSurface}); the map lives as long as the fragment and keeps its camera
 * when the view is made anew.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
		MapSurface surface = new MapSurface(inflater.getContext(), mMap);
		mMap.setSurface(surface);
		return surface;
	}

	/**
	 * @return the map, or null while the fragment has no view
	 */
	public GoogleMap getMap() {
		return getView() == null ? null : mMap;
	}
}
