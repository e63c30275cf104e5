/*
 * Abstract source that supplies the list of AR markers to display.
 */
package de.mirorix.ar;

import java.util.List;

public abstract class DataSource {

	public abstract List<ARMarker> getMarkers();

}
