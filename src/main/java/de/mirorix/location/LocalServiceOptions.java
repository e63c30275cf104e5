/*
 * Carries the settings for one proximity alert run: the points still to visit, accuracy and
 * distance limits in metres (both 50 by default), the notification text, and an optional listener
 * told about each visited point.
 */
package de.mirorix.location;

import de.mirorix.objects.TourOrPoi;

import java.util.Set;

public class LocalServiceOptions
{
	/**
	 * Held by reference and shrunk by LocalService as points are reached, so its iterator must
	 * support removal.
	 */
	private Set<TourOrPoi> mElements;

	private int mMaxAccuracy;
	private int mMaxDistance;

	public interface PoiVisitedListener
	{
		public void visited( TourOrPoi poi );
	}

	private PoiVisitedListener mPoiVisitedListener;

	private String mNotificationDescription;

	public LocalServiceOptions( Set<TourOrPoi> elements )
	{
		mElements = elements;

		mMaxAccuracy = 50;
		mMaxDistance = 50;
	}

	public void setPoiVisitedListener( PoiVisitedListener listener )
	{
		mPoiVisitedListener = listener;
	}

	public void setNotificationDescription( String description )
	{
		mNotificationDescription = description;
	}

	public void setMaxDistance( int maxDistance )
	{
		mMaxDistance = maxDistance;
	}

	public boolean hasElements()
	{
		// A null set counts as empty.
		return ( mElements != null && mElements.size() > 0 );
	}

	public Set<TourOrPoi> getElements()
	{
		return mElements;
	}

	public int getMaxAccuracy()
	{
		return mMaxAccuracy;
	}

	public int getMaxDistance()
	{
		return mMaxDistance;
	}

	public String getDescription()
	{
		return mNotificationDescription;
	}

	public void poiVisited( TourOrPoi poi )
	{
		if ( mPoiVisitedListener != null )
			mPoiVisitedListener.visited( poi );
	}

}
