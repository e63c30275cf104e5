/*
 * Holds a WGS84 latitude/longitude pair and converts it once, in the constructor, to UTM zone
 * number, latitude band letter, easting and northing, which the two getters format as text. The
 * constructor first wraps the longitude into the range -180 to 180, then derives the zone, then
 * the band letter, and finally easting and northing, which read the zone already stored in
 * mUtmZoneNumber.
 */
package de.mirorix.location;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;

import java.util.Locale;

public class Coordinate
{
	private double mLatitude;
	private double mLongitude;

	private double mEasting;
	private double mNorthing;

	private int mUtmZoneNumber;
	private String mUtmZoneLetter;

	public Coordinate( double latitude, double longitude )
	{
		mLatitude = latitude;
		mLongitude = longitude;

		double longDiff = mLongitude;
		// Wraps the longitude into [-180, 180): 190 gives 370 - 1 * 360 - 180 = -170, while 11.4
		// gives 191.4 - 0 - 180 = 11.4.
		double modulo = longDiff + 180 - Math.floor( ( longDiff + 180 ) / 360 ) * 360 - 180;

		mUtmZoneNumber = getUtmZoneNumber( latitude, modulo );
		mUtmZoneLetter = getUtmLetterDesignator( latitude );

		// Must run after mUtmZoneNumber is set, since the zone's central meridian is taken from
		// it.
		calculateNorthingAndEasting( latitude, modulo );
	}

	public String getReadableWsg84String( Context context )
	{
		String longitudeDirection;
		if ( mLongitude < 0 )
			longitudeDirection = context.getString( R.string.Himmelsrichtung_Westen_Kurzform );
		else
			longitudeDirection = context.getString( R.string.Himmelsrichtung_Osten_Kurzform );

		String latitudeDirection;
		if ( mLatitude < 0 )
			latitudeDirection = context.getString( R.string.Himmelsrichtung_Sueden_Kurzform );
		else
			latitudeDirection = context.getString( R.string.Himmelsrichtung_Norden_Kurzform );

		// Latitude comes first; both values keep their sign and four decimals, and the decimal
		// separator follows the device's default locale.
		return String.format( java.util.Locale.getDefault(), "%.4f %s, %.4f %s", mLatitude, latitudeDirection, mLongitude, longitudeDirection );
	}

	public String getReadableUtmString()
	{
		// Zone number and letter are joined, as in 32T, then easting and northing are rounded to
		// whole metres.
		return String.format( java.util.Locale.getDefault(), "%d%s %.0f %.0f", mUtmZoneNumber, mUtmZoneLetter, mEasting, mNorthing );
	}

	private static int getUtmZoneNumber( double latitude, double longitude )
	{
		int zoneNumber;
		// Zones are 6 degrees wide starting at -180: longitude 11.4 gives floor(191.4 / 6) + 1 =
		// 31 + 1 = 32.
		zoneNumber = ( (int) Math.floor( ( longitude + 180 ) / 6 ) ) + 1;

		// Sonderfall für Südwest-Norwegen
		if ( latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0 )
			zoneNumber = 32;

		// Sonderfälle für Svalbard
		if ( latitude >= 72.0 && latitude < 84.0 )
			if ( longitude >= 0.0 && longitude < 9.0 )
				zoneNumber = 31;
			else if ( longitude >= 9.0 && longitude < 21.0 )
				zoneNumber = 33;
			else if ( longitude >= 21.0 && longitude < 33.0 )
				zoneNumber = 35;
			else if ( longitude >= 33.0 && longitude < 42.0 )
				zoneNumber = 37;

		return zoneNumber;
	}

	private static String getUtmLetterDesignator( double latitude )
	{
		char letterDesignator;

		// Bands are 8 degrees wide from -80 up to 72, while X covers 72 to 84 with 84 included;
		// latitude 47.3 gives 'T', and anything above 84 or below -80 yields 'Z'.
		if ( ( 84 >= latitude ) && ( latitude >= 72 ) )
			letterDesignator = 'X';
		else if ( ( 72 > latitude ) && ( latitude >= 64 ) )
			letterDesignator = 'W';
		else if ( ( 64 > latitude ) && ( latitude >= 56 ) )
			letterDesignator = 'V';
		else if ( ( 56 > latitude ) && ( latitude >= 48 ) )
			letterDesignator = 'U';
		else if ( ( 48 > latitude ) && ( latitude >= 40 ) )
			letterDesignator = 'T';
		else if ( ( 40 > latitude ) && ( latitude >= 32 ) )
			letterDesignator = 'S';
		else if ( ( 32 > latitude ) && ( latitude >= 24 ) )
			letterDesignator = 'R';
		else if ( ( 24 > latitude ) && ( latitude >= 16 ) )
			letterDesignator = 'Q';
		else if ( ( 16 > latitude ) && ( latitude >= 8 ) )
			letterDesignator = 'P';
		else if ( ( 8 > latitude ) && ( latitude >= 0 ) )
			letterDesignator = 'N';
		else if ( ( 0 > latitude ) && ( latitude >= -8 ) )
			letterDesignator = 'M';
		else if ( ( -8 > latitude ) && ( latitude >= -16 ) )
			letterDesignator = 'L';
		else if ( ( -16 > latitude ) && ( latitude >= -24 ) )
			letterDesignator = 'K';
		else if ( ( -24 > latitude ) && ( latitude >= -32 ) )
			letterDesignator = 'J';
		else if ( ( -32 > latitude ) && ( latitude >= -40 ) )
			letterDesignator = 'H';
		else if ( ( -40 > latitude ) && ( latitude >= -48 ) )
			letterDesignator = 'G';
		else if ( ( -48 > latitude ) && ( latitude >= -56 ) )
			letterDesignator = 'F';
		else if ( ( -56 > latitude ) && ( latitude >= -64 ) )
			letterDesignator = 'E';
		else if ( ( -64 > latitude ) && ( latitude >= -72 ) )
			letterDesignator = 'D';
		else if ( ( -72 > latitude ) && ( latitude >= -80 ) )
			letterDesignator = 'C';
		else
			letterDesignator = 'Z';
		return String.format( "%c", letterDesignator );
	}

	private void calculateNorthingAndEasting( double latitude, double longitude )
	{
		// Multiplying by pi / 180 converts degrees to radians.
		double radLatitude = latitude * 0.017453292519943295;
		double radLongitude = longitude * 0.017453292519943295;

		// Central meridian of the zone: zone 32 gives 31 * 6 - 180 + 3 = 9 degrees.
		double longitudeOrigin = ( mUtmZoneNumber - 1 ) * 6 - 180 + 3;
		double radLongitudeOrigin = longitudeOrigin * 0.017453292519943295;

		// N is the ellipsoid's radius of curvature for this latitude on WGS84 (equatorial radius
		// 6378137 m); T, C and A are the tan squared, scaled cos squared and longitude offset from
		// the central meridian terms of the transverse Mercator series.
		double N = 6.378137E06 / Math.sqrt( 1 - 0.00669438 * Math.sin( radLatitude ) * Math.sin( radLatitude ) );
		double T = Math.tan( radLatitude ) * Math.tan( radLatitude );
		double C = 0.006739496752268451 * Math.cos( radLatitude ) * Math.cos( radLatitude );

		double A = Math.cos( radLatitude ) * ( radLongitude - radLongitudeOrigin );

		// M is the meridian arc length from the equator to this latitude, computed as a sine
		// series.
		double M = 6.378137E06 * ( 0.9983242984503243 * radLatitude - 0.002514607064228144 * Math.sin( 2 * radLatitude ) + 2.639046602129982e-06 * Math.sin( 4 * radLatitude ) - 3.418046101696858e-09 * Math.sin( 6 * radLatitude ) );

		// 0.9996 is the UTM central scale factor and 500000 the false easting, so a point on the
		// central meridian gets easting 500000.
		mEasting = 0.9996 * N * ( A + ( 1 - T + C ) * ( A * A * A / 6 ) + ( 5 - 18 * T + T * T + 72 * C - 0.39089081163157013 ) * ( A * A * A * A * A / 120 ) ) + 500000.0;
		mNorthing = 0.9996 * ( M + Math.tan( radLatitude ) * N * ( ( A * A / 2 ) + ( 5 - T + 9 * C + 4 * C * C ) * A * A * A * A / 24 + ( 61 - 58 * T + T * T + 600 * C - 2.2240339282485886 ) * ( A * A * A * A * A * A / 720 ) ) );

		// Southern latitudes get the 10,000,000 m false northing so that northings stay positive.
		if ( latitude < 0 )
			mNorthing += 10000000.0;
	}
}
