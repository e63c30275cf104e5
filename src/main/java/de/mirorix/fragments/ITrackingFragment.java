/*
 * Callback through which a tracking fragment receives updated GPX track data.
 */
package de.mirorix.fragments;

import de.mirorix.objects.GPXTrack;

public interface ITrackingFragment {
	public void onNewTrackData(GPXTrack track);
}
