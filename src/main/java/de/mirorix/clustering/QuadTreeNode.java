package de.mirorix.clustering;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a node within a QuadTree. It also provides methods
 * to create a set of QuadTreeNodes from a bunch of IClusterable objects.
 *  
 */
public class QuadTreeNode {
	
	/**
	 * With this listener, callback events in terms of cluster generation
	 * can be registered. 
	 */
	public interface ClusteringListener {
		public void onClusterGenerated(QuadTreeNode cluster);
	}

	/** A LatLngBoundsE6 that covers the whole world. */
	public static final LatLngBoundsE6 WHOLE_WORLD = new LatLngBoundsE6(new LatLngE6(-90000000, -180000000), new LatLngE6(90000000, 180000000));
	
	private LatLngBoundsE6 mBoundingBox = null;
	private List<IClusterable> mClusterables;
	
	public QuadTreeNode(LatLngBoundsE6 boundingBox) {
		mBoundingBox = boundingBox;
		mClusterables = new ArrayList<IClusterable>();
	}
	
	/**
	 * Checks if the current QuadTreeNode has reached the level of a cluster,
	 * i.e. its longitude span is at least the marker span while half of it
	 * is not larger than the marker span.
	 */
	private boolean reachedClusterLevel(int markerSpan) {
		// The upper bound keeps recursion going while a half-size child would still be at least
		// markerSpan wide, so a node stops only at the smallest level not narrower than the span;
		// e.g. span 1000 stops at widths 1000 to 2000.
		return mBoundingBox.getLngSpan() >= markerSpan && (mBoundingBox.getLngSpan() / 2) <= markerSpan;		
	}
	
	/** 
	 * Returns a list of clusterable objects that are contained by this 
	 * QuadTreeNode.
	 */
	public List<IClusterable> getClusterables() {
		return mClusterables;
	}
	
	/** 
	 * Returns the average position of the clusterables of this QuadTreeNode.
	 * 
	 * @see QuadTreeNode#getClusterables
	 */
	public LatLng getClusterCenter() {
		double avgLatitude = 0;
		double avgLongitude = 0;	
		
		for(IClusterable element : mClusterables) {						
			LatLng clusterablePos = element.asLatLng();
			avgLatitude += clusterablePos.latitude;
			avgLongitude += clusterablePos.longitude;			
		}
		
		// With no clusterables both divisions are by zero and yield NaN coordinates; callers only
		// get nodes holding at least one element from createClusters.
		return new LatLng(avgLatitude / mClusterables.size(), avgLongitude / mClusterables.size());
    }
	
	/** 
	 * Returns a corresponding MarkerOptions-object for this QuadTreeNode. 
	 * May contain one poi/tour or clustered information about several
	 * pois/tours.
	 * 
	 * @see QuadTreeNode#getClusterables
	 * @see de.mirorix.tileproviders.MarkerIconFactory#newCategoryMarkerIcon
	 * @see de.mirorix.tileproviders.MarkerIconFactory#newClusterMarkerIcon
	 */
	public MarkerOptions toMarkerOptions(Context context) {
		MarkerOptions options = new MarkerOptions();
		
		LatLng clusterCenter = getClusterCenter();
		
		options.position(clusterCenter);
		
		if(mClusterables.size() == 1) {			
			// The cast assumes every clusterable in a single-element node is a TourOrPoi; any
			// other IClusterable throws ClassCastException here.
			TourOrPoi tourOrPoi = (TourOrPoi) mClusterables.get(0);		
			
			options.title(tourOrPoi.getTitle());
				
			Location clusterCenterLoc = new Location("tourOrPoi");
			clusterCenterLoc.setLatitude(clusterCenter.latitude);
			clusterCenterLoc.setLongitude(clusterCenter.longitude);
			
			options.snippet(context.getString(R.string.Entfernung__) + " " + 
							UnitUtils.getRoundedDistanceString(
					                    LocationManagement.instance().getLastKnownLocation(),
					                    clusterCenterLoc
			                            )
		                    );				
			
			options.icon(MarkerIconFactory.newCategoryMarkerIcon(tourOrPoi.getIconName()));						
		} else {
			options.icon(MarkerIconFactory.newClusterMarkerIcon(Integer.toString(mClusterables.size())));
		}		
				
		return options;
	}
			
	/** 
	 * Creates recursively a list of QuadTreeNodes from a given set of
	 * IClusterable elements. 
	 * 
	 * @param clusterables A collection of IClusterable objects, that shall 
	 *        be grouped into a cluster of QuadTreeNodes.
	 * @param markerSpan A rough approximation of the appropriate cluster
	 *        level.
	 * @param priorityPoint A point where clusters are processed before
	 *        the others while creating the node structure.
	 * @param listener An optional callback function that is called every
	 *        time a cluster has been generated.
	 * @param recursionStopper Clusters are only generated if this is null.
	 *        
	 * @return A list of QuadTreeNodes, that covers the total span of the
	 *         current QuadTreeNode. Every QuadTreeNode in this list represents
	 *         a cluster of IClusterable objects (that were given as param),
	 *         rendered down to the cluster level which was indicated
	 *         by the parameter markerSpan. The quad node that contains
	 *         the priorityPoint is processed before the rest nodes.
	 */	
	public List<QuadTreeNode> createClusters(List<IClusterable> clusterables, int markerSpan, LatLngE6 priorityPoint, ClusteringListener listener, Object recursionStopper) {
		List<QuadTreeNode> nodes = new ArrayList<QuadTreeNode>();
				
		if(recursionStopper == null) {
			if(reachedClusterLevel(markerSpan)) {
				// cluster has been reached here, we should stop further processing.
				
				for(Iterator<IClusterable> i = clusterables.iterator(); i.hasNext();) {
					IClusterable clusterable = i.next();
					LatLngE6 clusterablePos = clusterable.asLatLngE6();
					// Elements are removed from the caller's list once taken, so the same element
					// cannot land in two sibling nodes when boxes share an edge.
					if(mBoundingBox.contains(clusterablePos)) {
						mClusterables.add(clusterable);			
						// remove the clusterable we just added from the given list
						i.remove();
					}
				}
							
				// If current quad node contains at least one clusterable object it is
				// returned as a cluster, otherwise the returned list is left empty.
				if(mClusterables.size() > 0) {					
					nodes.add(this);
					
					if(listener != null)
						listener.onClusterGenerated(this);
				}
			} else {
            	/* 
            	 * The algorithm will compute four quad nodes with an half size
            	 * of the current quad node. The grid for the four new bounding boxes
            	 * look like this:
            	 * 	
            	 *  1		2
            	 *  
            	 *  3		4 
				 */
            	int xGridLine = ((mBoundingBox.northeast.longitude + mBoundingBox.southwest.longitude) / 2);
            	int yGridLine = ((mBoundingBox.northeast.latitude + mBoundingBox.southwest.latitude) / 2);   
            	
            	// Prepare lists used to split the given clusterables into four groups.
            	List<List<IClusterable>> quadClusterables = new ArrayList<List<IClusterable>>();                  	  
            	for(int i = 0; i < 4; ++i) {
            		quadClusterables.add(new ArrayList<IClusterable>());
            	}
            	// 4 bounding boxes for 4 quad nodes, see grid above once more.
            	List<LatLngBoundsE6> quadBoundingBoxes = new ArrayList<LatLngBoundsE6>();
            	// Quadrants share the grid lines as borders, so a point on a border may satisfy
            	// several boxes.
            	quadBoundingBoxes.add(new LatLngBoundsE6(new LatLngE6(yGridLine, mBoundingBox.southwest.longitude), new LatLngE6(mBoundingBox.northeast.latitude, xGridLine)));
            	quadBoundingBoxes.add(new LatLngBoundsE6(new LatLngE6(yGridLine, xGridLine), new LatLngE6(mBoundingBox.northeast.latitude, mBoundingBox.northeast.longitude)));
            	quadBoundingBoxes.add(new LatLngBoundsE6(new LatLngE6(mBoundingBox.southwest.latitude, xGridLine), new LatLngE6(yGridLine, mBoundingBox.northeast.longitude)));
            	quadBoundingBoxes.add(new LatLngBoundsE6(new LatLngE6(mBoundingBox.southwest.latitude, mBoundingBox.southwest.longitude), new LatLngE6(yGridLine, xGridLine)));
            	
            	// Assign each clusterable to the first quad box that contains it.
            	for(Iterator<IClusterable> i = clusterables.iterator(); i.hasNext();) {
            		IClusterable clusterable = i.next();
					LatLngE6 clusterablePos = clusterable.asLatLngE6();
					// The break assigns a border point only to the first matching quadrant in
					// order 1 to 4, keeping each element in exactly one child.
					for(int j = 0; j < quadBoundingBoxes.size(); ++j) {
						if(quadBoundingBoxes.get(j).contains(clusterablePos)) {				
							quadClusterables.get(j).add(clusterable);
							break;
						}
					}
            	}
		
            	// Stays -1 when no non-empty quadrant holds the priority point, so the next loop
            	// then processes all four.
            	int firstQuadNodeIndex = -1;
            	
            	// Processes the first quad node that fits the priority point.
            	for(int i = 0; i < quadBoundingBoxes.size(); ++i) {
            		// Empty quadrants are skipped so the priority point never forces recursion
            		// into a box with nothing to cluster.
            		if(quadBoundingBoxes.get(i).contains(priorityPoint) && quadClusterables.get(i).size() > 0) {
            			firstQuadNodeIndex = i;
            			QuadTreeNode child = new QuadTreeNode(quadBoundingBoxes.get(i));
            			// Recursing into this quadrant first puts its clusters at the front of the
            			// result and fires the listener for them before any others.
            			nodes.addAll(child.createClusters(quadClusterables.get(i), markerSpan, priorityPoint, listener, recursionStopper));
            			break;
            		}
            	}	
            	
            	// Process the rest quad nodes. If the current i is equal to the index of  
            	// the already processed node, skip it.
            	for(int i = 0; i < quadBoundingBoxes.size(); ++i) {
            		// Quadrant order 1 to 4 fixes the order of the remaining clusters in the
            		// returned list.
            		if(i != firstQuadNodeIndex && quadClusterables.get(i).size() > 0) {
            			QuadTreeNode child = new QuadTreeNode(quadBoundingBoxes.get(i));
                    	nodes.addAll(child.createClusters(quadClusterables.get(i), markerSpan, priorityPoint, listener, recursionStopper));
                    }
            		
            	}
            }
		}
		
		// Returns an empty list when recursionStopper is non-null or no clusterable falls inside
		// the box.
		return nodes;
	}
}
