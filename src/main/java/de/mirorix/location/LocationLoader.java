/*
 * Gets the user's location once and hands it to a listener: a fix already cached in
 * LocationManagement.CURRENT_LOCATION is delivered at once, otherwise it requests updates from
 * GPS, or from the network when GPS is off, shows a cancelable progress dialog, and on the first
 * fix caches it, stops updates and reports it.
 */
package de.mirorix.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;

public class LocationLoader
{
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private ILocationLoaderListener mListener;

	public LocationLoader( Activity activity )
	{
		mActivity = activity;
	}

	public void setListener( ILocationLoaderListener listener )
	{
		mListener = listener;
	}

	public void loadUserLocation()
	{
		// While a cached fix is set, no new fix is requested and the cached one is reported
		// synchronously.
		if ( LocationManagement.CURRENT_LOCATION == null )
		{
			final LocationManager locationManager = (LocationManager) mActivity.getSystemService( Context.LOCATION_SERVICE );

			boolean gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			boolean networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

			// With both providers off the user only sees a toast and the listener is not called.
			if ( !gpsEnabled && !networkEnabled )
			{
				Toast.makeText( mActivity, R.string.GPS_ist_deaktiviert_, Toast.LENGTH_SHORT ).show();
			}
			else
			{
				final LocationListener locationListener = new LocationListener()
				{
					public void onLocationChanged( Location loc )
					{
						LocationManagement.CURRENT_LOCATION = loc;

						// Only the first fix is wanted, so updates stop as soon as it arrives.
						locationManager.removeUpdates( this );
						if ( mProgressDialog != null && mProgressDialog.isShowing() )
							mProgressDialog.dismiss();
						onGPSReady();
					}

					public void onStatusChanged( String provider, int status, Bundle extras )
					{
					}

					public void onProviderEnabled( String provider )
					{
					}

					public void onProviderDisabled( String provider )
					{
					}
				};

				String provider;
				// GPS is preferred whenever it is enabled, even if the network provider is also
				// available.
				if ( gpsEnabled )
					provider = LocationManager.GPS_PROVIDER;
				else
					provider = LocationManager.NETWORK_PROVIDER;

				// Zero time and distance thresholds ask for fixes as often as the provider
				// delivers them.
				locationManager.requestLocationUpdates( provider, 0L, 0.0F, locationListener );
				mProgressDialog = ProgressDialog.show( mActivity, "", MyApplication.getAppContext().getString( R.string.Standort_wird_bestimmt___ ), true, true, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						dialog.dismiss();
						// Cancelling removes the updates, so onLocationChanged and the listener
						// are not reached for this request.
						locationManager.removeUpdates( locationListener );
					}
				} );
			}
		}
		else
			onGPSReady();
	}

	private void onGPSReady()
	{
		if ( mListener != null )
		{
			mListener.onLocationLoaded( LocationManagement.CURRENT_LOCATION );
		}
	}

	public interface ILocationLoaderListener
	{
		public void onLocationLoaded( Location location );
	}
}
