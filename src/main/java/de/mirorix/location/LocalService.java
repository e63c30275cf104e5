/*
 * Runs proximity alerts for points of interest: after options are set and startProximityAlert is
 * called, it listens for GPS fixes, posts a notification for each remaining point within the
 * allowed distance, drops that point, and asks its client to unbind when no points are left or
 * none were given. Clients reach it in-process through LocalBinder, and one notification object
 * and one intent are reused for every alert.
 */
package de.mirorix.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.Iterator;

public class LocalService extends Service implements LocationManagement.OnNewLocationListener
{

	private final LocalBinder mLocalBinder = new LocalBinder();

	private Notification mNotification;
	private Intent mNotificationIntent;
	private NotificationManager mNotificationManager;

	private LocalServiceOptions mOptions;
	private ServiceCallback mCallbackListener;

	public interface ServiceCallback
	{
		/**
		 * Will be called when call to unbindService isn't needed anymore
		 */
		public void unbindMe();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The notification is built once and reused; DEFAULT_ALL adds default sound, vibration and
		// lights, and FLAG_AUTO_CANCEL clears it when tapped.
		mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		mNotification = new Notification();
		mNotification.icon = R.drawable.icon;
		mNotification.defaults = Notification.DEFAULT_ALL;
		mNotification.when = System.currentTimeMillis();
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	@Override
	public void onDestroy()
	{
		// Stops location callbacks from reaching the service once it is destroyed.
		LocationManagement.instance().removeOnNewLocationListener( this );
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return mLocalBinder;
	}

	public void setOptions( LocalServiceOptions options )
	{
		mOptions = options;
	}

	public void startProximityAlert()
	{
		// The intent is created before the listener is registered below, because onNewGPSLocation
		// fills it for each alert.
		mNotificationIntent = new Intent( this, DetailsTabActivity.class );
		if ( mOptions != null && mOptions.hasElements() )
		{
			Log.d( getClass(), mOptions.getElements().size() + " prepared pois for proximity alert" );
			LocationManagement.instance().setOnNewLocationListener( this );
			LocationManagement.instance().enableAccurateTracking( this );
		}
		else if ( mCallbackListener != null )
			mCallbackListener.unbindMe();
	}

	public void registerCallback( ServiceCallback callbackListener )
	{
		mCallbackListener = callbackListener;
	}

	public void unregisterCallback()
	{
		mCallbackListener = null;
	}

	@Override
	public void onNewGPSLocation( Location location )
	{
		// Fixes with no accuracy value or an accuracy radius above the limit, 50 m by default, are
		// skipped entirely.
		if ( mOptions != null && mOptions.hasElements() && location.hasAccuracy() && location.getAccuracy() <= mOptions.getMaxAccuracy() )
		{
			Iterator<TourOrPoi> iterator = mOptions.getElements().iterator();
			while ( iterator.hasNext() )
			{
				TourOrPoi poi = iterator.next();
				Location tmpLoc = new Location( "" );
				tmpLoc.setLatitude( poi.getLatitude() );
				tmpLoc.setLongitude( poi.getLongitude() );
				if ( location.distanceTo( tmpLoc ) <= mOptions.getMaxDistance() )
				{
					// Removing through the iterator deletes the point from the Set given to
					// LocalServiceOptions, so each point alerts at most once.
					iterator.remove();
					mOptions.poiVisited( poi );
					mNotificationIntent.putExtra( "objectId", poi.getId() );
					mNotificationIntent.putExtra( "headerText", poi.getTitle() );
					// Both ids come from the point id's hash, so each point gets its own
					// notification and its own pending intent request code.
					int requestCode = poi.getId().hashCode();
					int notificationID = poi.getId().hashCode();
					mNotification.setLatestEventInfo( this, poi.getTitle(), mOptions.getDescription(), PendingIntent.getActivity( this, requestCode, mNotificationIntent, 0 ) );
					mNotificationManager.notify( notificationID, mNotification );
				}
			}
			// Once every point has been reached the service asks its client to unbind.
			if ( !mOptions.hasElements() && mCallbackListener != null )
				mCallbackListener.unbindMe();
		}
	}

	@Override
	public void onNewNetworkLocation( Location location )
	{
		// Network based locations are ignored!
	}

	public class LocalBinder extends Binder
	{
		public LocalService getService()
		{
			return LocalService.this;
		}
	}
}
