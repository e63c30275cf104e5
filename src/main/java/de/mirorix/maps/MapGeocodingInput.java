/*
 * Pairs a routing address with a letter string for geocoding. It has no setters, and both values
 * are stored as given, including null.
 */
package de.mirorix.maps;

import de.mirorix.objects.RoutingAddress;

public class MapGeocodingInput
{
	private RoutingAddress mAddress;
	private String mLetter;

	public MapGeocodingInput(RoutingAddress address, String letter)
	{
		mAddress = address;
		mLetter = letter;
	}

	public RoutingAddress getAddress()
	{
		return mAddress;
	}

	public String getLetter()
	{
		return mLetter;
	}
}
