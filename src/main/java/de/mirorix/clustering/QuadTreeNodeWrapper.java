package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * This class wraps a single clusterable into a QuadTreeNode to provide one
 * specific cluster. createClusters(...) does nothing and returns null.
 */
public class QuadTreeNodeWrapper extends QuadTreeNode {
    
    public QuadTreeNodeWrapper(IClusterable clusterable) {
        // The bounding box is null, so any inherited method that reads it would throw; the
        // overrides below avoid that.
        super(null);
        this.getClusterables().add(clusterable);
    }

    @Override
    public LatLng getClusterCenter() {
        // Reads the stored position directly instead of averaging, which gives the same result for
        // one element.
        return getClusterables().get(0).asLatLng();
    }
    
    @Override
    public List<QuadTreeNode> createClusters(List<IClusterable> clusterables, int markerSpan, LatLngE6 priorityPoint, ClusteringListener listener, Object recursionStopper) {
        // Callers must handle null here rather than an empty list.
        return null;
    }
}
