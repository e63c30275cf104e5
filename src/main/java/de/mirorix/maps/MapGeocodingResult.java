/*
 * Holds a geocoded address together with the map marker options built for it. It has no setters,
 * so both values stay as passed to the constructor.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.objects.RoutingAddress;

public class MapGeocodingResult
{
	private MarkerOptions mMarkerOptions;
	private RoutingAddress mGeocodedAddress;

	public MapGeocodingResult(RoutingAddress geocodedAddress, MarkerOptions markerOptions)
	{
		mGeocodedAddress = geocodedAddress;
		mMarkerOptions = markerOptions;
	}

	public MarkerOptions getMarkerOptions()
	{
		return mMarkerOptions;
	}

	public RoutingAddress getGeocodedAddress()
	{
		return mGeocodedAddress;
	}

	/**
	 * Returns an empty string when the address or its feature name is null. Otherwise the text
	 * comes from DnDListAdapter.convertAddressToString.
	 */
	public String getReadableAddressName()
	{
		return mGeocodedAddress != null && mGeocodedAddress.getFeatureName() != null ? DnDListAdapter
				.convertAddressToString(mGeocodedAddress) : "";
	}
}
