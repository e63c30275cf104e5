/*
 * Binds a client to LocalService: on connection it registers itself as callback, hands over the
 * options and starts the alerts, and it unbinds when the service reports there is nothing left to
 * watch.
 */
package de.mirorix.location;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.IBinder;

public class LocalServiceConnector implements ServiceConnection, LocalService.ServiceCallback
{
	private LocalService localService;
	private boolean boundToService;
	private ContextWrapper context;
	private LocalServiceOptions mOptions;

	public LocalServiceConnector( ContextWrapper context, LocalServiceOptions options )
	{
		this.context = context;
		mOptions = options;
		boundToService = false;
	}

	@Override
	public void onServiceConnected( ComponentName className, IBinder service )
	{
		LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
		localService = binder.getService();
		boundToService = true;

		// The callback is registered first because startProximityAlert may call unbindMe at once
		// when there are no points.
		localService.registerCallback( this );
		localService.setOptions( mOptions );
		localService.startProximityAlert();
	}

	@Override
	public void onServiceDisconnected( ComponentName className )
	{
		boundToService = false;
		localService.unregisterCallback();
	}

	@Override
	public void unbindMe()
	{
		// The flag makes repeated unbind requests harmless, so unbindService runs at most once per
		// binding.
		if ( boundToService )
		{
			localService.unregisterCallback();
			context.unbindService( this );
			boundToService = false;
		}
	}

	public boolean isBoundToService()
	{
		return boundToService;
	}
}
