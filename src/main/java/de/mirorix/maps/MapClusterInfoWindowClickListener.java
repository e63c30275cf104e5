/*
 * Reacts to info window clicks on clustered map markers by opening a screen for the single item
 * behind the marker. The engine maps the marker to its quad-tree node. Unknown markers, nodes with
 * more than one item, and items that are not TourOrPoi are ignored. GPX tracks open the tracking
 * screen with only the title as an extra. Other tours or POIs open the detail screen with title,
 * id and type.
 */
package de.mirorix.maps;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.clustering.IClusterable;
import de.mirorix.clustering.MapClusterEngine;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracking.TrackingTabActivity;

/**
 * Handles clicks on the map cluster info window. Particularly handles clicks on
 * GPX tracks.
 */
public class MapClusterInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
	/**
	 * The context and engine are fixed at construction and only passed through to the static
	 * handler on each click.
	 */
	private MapClusterEngine mEngine;
	private Context mContext;

	public MapClusterInfoWindowClickListener(Context context, MapClusterEngine engine) {
		this.mEngine = engine;
		this.mContext = context;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		handleClick(mContext, mEngine, marker);

	}

	/**
	 * Static, so code holding its own context and engine can reuse the same dispatch without a
	 * listener instance.
	 */
	public static void handleClick(Context context, MapClusterEngine engine, Marker marker) {
		QuadTreeNode clickedNode = engine.tryGetQuadTreeNodeByMarker(marker);
		// Only a node with exactly one item is handled. An empty node or a cluster of several
		// items does nothing.
		if (clickedNode == null || clickedNode.getClusterables().size() != 1) {
			return;
		}
		IClusterable iClusterable = clickedNode.getClusterables().get(0);

		if (iClusterable instanceof TourOrPoi) {
			TourOrPoi clickedClusterOrItem = (TourOrPoi) iClusterable;

			if (clickedClusterOrItem != null) {
				// Tracks are checked first so they open the tracking screen instead of the detail
				// screen.
				if (clickedClusterOrItem instanceof GPXTrack) {
					Intent intent = new Intent(context, TrackingTabActivity.class);
					intent.putExtra("headerText", clickedClusterOrItem.getTitle());
					context.startActivity(intent);
				} else {
					String objectId = clickedClusterOrItem.getId();
					String objectType = clickedClusterOrItem.getType();
					String objectName = clickedClusterOrItem.getTitle();
					Intent intent = new Intent(context, DetailsTabActivity.class);
					intent.putExtra("headerText", objectName);
					intent.putExtra("objectId", objectId);
					intent.putExtra("objectType", objectType);
					context.startActivity(intent);
				}
			}
		}
	}
}
