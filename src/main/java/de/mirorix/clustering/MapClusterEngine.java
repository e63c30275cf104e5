/*
 * Shows clusterable points on a GoogleMap as markers, either grouped into quad-tree clusters or
 * one per point. updateClusters starts a background ClusterTask, which rebuilds mGeneratedClusters
 * and adds markers for visible nodes as results arrive. onMapAfterCameraChanged then adds or
 * removes markers as the view moves. mVisibleMarkers is keyed by each node's index in
 * mGeneratedClusters. init must supply the map before other calls use mMap.
 */
package de.mirorix.clustering;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import de.mirorix.maps.MapLayerContainer;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapClusterEngine implements GoogleMap.OnMarkerClickListener {

	private List<IClusterable> mClusterables = new ArrayList<IClusterable>();
	private List<QuadTreeNode> mGeneratedClusters = new ArrayList<QuadTreeNode>();
	private SparseArray<Marker> mVisibleMarkers = new SparseArray<Marker>();
	private GoogleMap mMap;
	private Context mContext;
	private ClusterTask mClusterTask;
	private boolean mShowClusters;


	public MapClusterEngine(Context context) {
		this.mContext = context;
		mShowClusters = true;
	}

	/**
	 * Releases any earlier task and markers before attaching, then registers this engine as the
	 * map's marker click listener.
	 */
	public void init(GoogleMap googleMap) {
		this.release();
		mMap = googleMap;
		mMap.setOnMarkerClickListener(this);
		onMapAfterCameraChanged();
	}


	/**
	 * Cancels without interrupting the running thread and removes every shown marker.
	 * mGeneratedClusters is kept.
	 */
	public void release() {
		if(mClusterTask != null)
			mClusterTask.cancel(false);

		for (int i = 0; i < mVisibleMarkers.size(); i++) {
			mVisibleMarkers.valueAt(i).remove();
		}
		mVisibleMarkers.clear();
	}

	public void addClusterable(IClusterable c){
		mClusterables.add(c);
	}

	public void addClusterables(Collection<? extends IClusterable> c){
		mClusterables.addAll(c);
	}

	public void removeClusterable(IClusterable c){
		mClusterables.remove(c);
	}

	public void removeClusterables(Collection<? extends IClusterable> c){
		mClusterables.removeAll(c);
	}

	public void clearClusterables(){
		mClusterables.clear();
	}

	public void setShowClustersEnabled(boolean enabled){
		mShowClusters = enabled;
	}

	public void moveCameraToClusterablesBounds() {
		if(mClusterables.size() > 0) {
			if(mClusterables.size() == 1) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mClusterables.get(0).asLatLng(), 14f));
			}else {
				LatLngBounds.Builder b = new LatLngBounds.Builder();
				for(IClusterable c : mClusterables) {
					b.include(c.asLatLng());
				}	
				// The value named padding is 80% of the screen height and is passed as the height
				// argument; the last argument, 20 pixels, is the real padding.
				int padding = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.8f);
				int width = mContext.getResources().getDisplayMetrics().widthPixels;
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), width, padding, 20));
			}
		}
	}

	public boolean ownsMarker(Marker marker) {
		for(int i=0; i<mVisibleMarkers.size(); i++ ) {
			if(marker.equals(mVisibleMarkers.valueAt(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// A marker with neither title nor snippet is zoomed into by one level over 200 ms.
		// Returning true consumes the click, so the map's default handling is skipped.
		if(marker.getTitle() == null && marker.getSnippet() == null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mMap.getCameraPosition().zoom + 1), 200, null);
			return true;
		}
		return false;
	}

	public void updateClusters() {
		if(mClusterables.size() > 0) {
			// The earlier task is flagged and cancelled first. Its later progress updates are then
			// dropped by the isCancelled check in onProgressUpdate.
			if(mClusterTask != null) {
				mClusterTask.interuptClustering();
				mClusterTask.cancel(true);
			}
			mClusterTask = new ClusterTask(mClusterables, mShowClusters);
			mClusterTask.executeWrapped();
		}else {
			this.release();
		}
	}

	public void onMapAfterCameraChanged() {
		// Does nothing while a task is still running, because the task places its own markers when
		// it finishes.
		if(mClusterables.size() == 0 || mClusterTask == null || mClusterTask.getStatus() == AsyncTask.Status.RUNNING) return;
		VisibleRegion vr = mMap.getProjection().getVisibleRegion();
		// For example, if node 3's center leaves the view, its marker is removed and key 3 is
		// cleared; when the center returns, a new marker is added under key 3.
		for(int i=0; i<mGeneratedClusters.size(); i++) {
			QuadTreeNode p = mGeneratedClusters.get(i);
			if(vr.latLngBounds.contains(p.getClusterCenter())) {
				if(mVisibleMarkers.get(i) == null)
					mVisibleMarkers.put(i, mMap.addMarker(p.toMarkerOptions(mContext)));
			}else {
				Marker m = mVisibleMarkers.get(i);
				if(m != null) {
					m.remove();
					mVisibleMarkers.remove(i);
				}
			}
		}
	}

	/**
	 * Uses the marker's key in mVisibleMarkers as the index into mGeneratedClusters. Returns null
	 * when no shown marker matches.
	 */
	public QuadTreeNode tryGetQuadTreeNodeByMarker(Marker m) {
		for(int i=0; i<mVisibleMarkers.size(); i++) {
			if(mVisibleMarkers.valueAt(i).equals(m)) {
				try {
					return mGeneratedClusters.get(mVisibleMarkers.keyAt(i));
				}catch(Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		return null;
	}



	private class ClusterTask extends AsyncTask<Void, Object, Void> implements QuadTreeNode.ClusteringListener {

		private Projection mProjection;
		private CameraPosition mCameraPosition;
		private List<IClusterable> mClusterables;
		private QuadTreeNode mQuadTree;
		private boolean mShowClusters;
		private Object mRecursionStopper = null;

		public ClusterTask(List<IClusterable> clusterables, boolean showClusters) {
			mClusterables = clusterables;
			// Clustering applies only when it is enabled and the zoom is below the selected
			// layer's maximum layered zoom minus one. With a maximum of 18, zoom 16.5 clusters and
			// zoom 17 does not.
			mShowClusters = showClusters ? mMap.getCameraPosition().zoom < MapLayerContainer.instance(mContext).getSelectedLayer().getZoomRangeLayered().getMaximum() - 1 : false;
		}

		public void executeWrapped(Void... p) {
			// From Honeycomb on, the thread-pool executor is used, so tasks run in parallel rather
			// than on the serial default executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
			else
				this.execute(p);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. It clears old markers and clusters, and
			// captures the projection and camera position that the background step reads.
			for(int i=0; i < mVisibleMarkers.size(); i++) {
				mVisibleMarkers.valueAt(i).remove();
			}

			mVisibleMarkers.clear();
			mGeneratedClusters.clear();
			mProjection = mMap.getProjection();
			mCameraPosition = mMap.getCameraPosition();
		}


		@Override
		protected Void doInBackground(Void... p) {
			Log.e(getClass(), " objects size: " +  p.length + " ");
			// Measures how many microdegrees of longitude 1.5 marker widths cover, starting from
			// the top-left screen corner. This span is passed to createClusters together with the
			// camera target.
			int wh = (int) ((float) MarkerIconFactory.getClusterMarkerWidth() * 1.5f);
			LatLng ll1 = mProjection.fromScreenLocation(new Point(0, 0));
			LatLng ll2 = mProjection.fromScreenLocation(new Point(wh, wh));

			LatLngE6 pos1 = new LatLngE6(ll1);
			LatLngE6 pos2 = new LatLngE6(ll2);

			int lngSpan = (pos1.longitude > pos2.longitude) ? (pos1.longitude - pos2.longitude) : (pos2.longitude - pos1.longitude);
			Log.e(getClass(), "MarkerWidth = " + wh + " , LonSpan " + lngSpan);

			if(mShowClusters) {
				//TODO: check if recursively adding and removing map would be faster...

				mQuadTree = new QuadTreeNode(QuadTreeNode.WHOLE_WORLD);
				// Nodes reach the map through onClusterGenerated while the tree is built; the
				// returned list is only counted for the log.
				List<QuadTreeNode> clusters =  mQuadTree.createClusters(mClusterables, lngSpan, new LatLngE6(mCameraPosition.target), this, mRecursionStopper);
				Log.e(getClass(), "Generated " + clusters.size() + " clusters");
			}else{
				// Without clustering, each point is wrapped and published on its own.
				for(IClusterable c : mClusterables){
					QuadTreeNodeWrapper w = new QuadTreeNodeWrapper(c);
					publishProgress(w);
				}
				Log.e(getClass(), "Added points without clustering");
			}

			Log.e(getClass(), "CLUSTERING DONE");
			return null;
		}

		public void interuptClustering() {
			mRecursionStopper = new Object();
		}


		@Override
		protected void onProgressUpdate(Object... p) {
			if(isCancelled()) return;
			QuadTreeNode t = (QuadTreeNode) p[0];
			if(mProjection.getVisibleRegion().latLngBounds.contains(t.getClusterCenter())) {
				// The key is the list size before the add, which equals the index the node gets,
				// so the third node is stored under key 2.
				mVisibleMarkers.put(mGeneratedClusters.size(), mMap.addMarker(t.toMarkerOptions(mContext)));
			}
			mGeneratedClusters.add(t);
		}

		@Override
		public void onPostExecute(Void result) {

			// Reconciles markers with the current region, which may have moved since onPreExecute
			// captured the projection.
			VisibleRegion vr = mMap.getProjection().getVisibleRegion(); // is this still visible?
			for(int i=0; i<mGeneratedClusters.size(); i++) {
				QuadTreeNode p = mGeneratedClusters.get(i);
				if(vr.latLngBounds.contains(p.getClusterCenter())) {
					if(mVisibleMarkers.get(i) == null)
						mVisibleMarkers.put(i, mMap.addMarker(p.toMarkerOptions(mContext)));
				}else {
					Marker m = mVisibleMarkers.get(i);
					if(m != null) {
						m.remove();
						mVisibleMarkers.remove(i);
					}
				}
			}
		}

		@Override
		public void onClusterGenerated(QuadTreeNode c) {
			if(!isCancelled())
				publishProgress(c);
		}

	}


}
