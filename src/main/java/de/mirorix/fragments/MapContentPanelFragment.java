/*
 * Shows a drawer panel over a map that lists extra content categories with checkboxes, and loads
 * each checked category's tours or points into the map's cluster engine. A collector task started
 * in onCreate supplies the categories, and each one appends a row to the adapter. A row click
 * flips the row's checked state and notifies the registered selection listeners. The listener
 * added in the constructor starts one element loader per category and keeps it with its object
 * container, so unchecking can cancel the loader and take its elements off the map. When a loader
 * finishes, a listener on its container adds the elements to the cluster engine, filtered by any
 * bounds set through limitToBounds.
 */
package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ElementLoaderTask;
import de.mirorix.api.ElementLoaderTask.ElementLoaderActivityCallbacks;
import de.mirorix.clustering.IClusterable;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.CategoryItemCollectorTask;
import de.mirorix.utils.CategoryItemCollectorTask.CategoryItemCollectorListener;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;
import de.mirorix.views.ConditionFilterView;
import de.mirorix.views.SlidingDrawer;
import de.mirorix.views.SlidingDrawer.OnDrawerCloseListener;
import de.mirorix.views.SlidingDrawer.OnDrawerOpenListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("ValidFragment")
public class MapContentPanelFragment extends SherlockListFragment implements 
	CategoryItemCollectorListener, ElementLoaderActivityCallbacks {
	
	/**
	 * Argument key for the string array of category ids; onCreate reads it to start collecting.
	 */
	public static final String ARG_CATEGORY_IDS = "category_ids";
	
	/**
	 * associates the category item, which has been opened by the user
	 * with the loader delegator of the items displayed on the map
	 */
	private Map<CategoryItem,MapContentHelperPair> mElementLoaders;
	/**
	 * Cancelled in onDestroy if it is still running.
	 */
	private CategoryItemCollectorTask mCollectorTask;
	/**
	 * Created in onCreate only when arguments exist; it is attached to the list only when the
	 * first collected item arrives.
	 */
	private MapContentPanelListAdapter mListAdapter;
	/**
	 * Host map whose cluster engine receives the elements and whose buttons hide while the drawer
	 * is open.
	 */
	private BaseMapFragment mMapFragment;
	/**
	 * The adapter holds this same list, so rows appended here show up after notifyDataSetChanged.
	 */
	private List<MapContentPanelItem> mPanelItems;
	/**
	 * Added once in onResume and visible only in landscape.
	 */
	private TextView mListViewHeader;	
	/**
	 * Called in registration order on every row click; the constructor registers the loader
	 * listener first.
	 */
	private List<MapContentPanelSelectionListener> mListeners;
	private SlidingDrawer mSlidingDrawer;
	/**
	 * When non-null, only elements inside these bounds reach the cluster engine; null means no
	 * filtering.
	 */
	private LatLngBounds mLimitBounds;
	

	/**
	 * Reads a comma-separated id list from a string resource, for example "3,7" gives the ids "3"
	 * and "7", then places a new panel in the map's child container and shows the drawer; with an
	 * empty resource nothing is created and the drawer is left as it is.
	 */
	public static void initMapContentPanel(BaseMapFragment mapfragment, View mapRootView) {
		String mapContentPanelIds = mapfragment.getString(R.string.map_content_panel_category_ids);
		if(mapContentPanelIds != null && mapContentPanelIds.length() > 0) {
			SlidingDrawer drawer = (SlidingDrawer)mapRootView.findViewById(R.id.map_content_panel_drawer);
			String[] categoryIds = mapContentPanelIds.split(",");
			
			MapContentPanelFragment panelFragment = new MapContentPanelFragment(mapfragment, drawer);
			Bundle args = new Bundle();
			args.putStringArray(ARG_CATEGORY_IDS, categoryIds);
			panelFragment.setArguments(args);
			mapfragment.getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.map_content_panel_fragment_container, panelFragment)
				.commit();
			drawer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * List, listener and loader state is built here rather than in onCreate, so it exists before
	 * the fragment is attached.
	 */
	public MapContentPanelFragment(BaseMapFragment mapFragment, SlidingDrawer drawer) {
		mMapFragment = mapFragment;
		mSlidingDrawer = drawer;
		mListeners = new ArrayList<MapContentPanelSelectionListener>();
		mPanelItems = new ArrayList<MapContentPanelItem>();
		mElementLoaders = new HashMap<CategoryItem, MapContentHelperPair>();
		addSelectionListener(new MapContentPanelSelectionListener() {
			
			@Override
			public void onContentUnselected(CategoryItem ci, TreeType treeType) {
				// Removing the pair first means a later onTaskPostExecute for this task finds no
				// entry and attaches no map listener.
				MapContentHelperPair pair = mElementLoaders.remove(ci);
				if(pair != null) {
					pair.mElementLoaderTask.cancel(false);
					Log.e(getClass(), "Calling removeall of the objectContainer");
					// Passes a new set holding the current elements, so removal does not run over
					// the container's live collection; the listener attached on completion takes
					// removed elements out of the cluster engine.
					pair.mObjectContainer.removeAll(new HashSet<TourOrPoi>(pair.mObjectContainer.getElements()));
				}
				// The progress spinner goes off only when no other loader is still running.
				if(!hasRunningTask()) {
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
				}
			}
			
			@Override
			public void onContentSelected(CategoryItem ci, TreeType treeType) {
				// Loads in category mode for the item's id or its child ids; condition trees are
				// also limited to the two-week time filter.
				ElementLoaderTask.LoadBundle loadBundle = new ElementLoaderTask.LoadBundle();
				loadBundle.categoryIds(ci.getIdOrChildIds());
				loadBundle.treeType(treeType);
				loadBundle.mode(ElementLoaderTask.Mode.CATEGORY);
				
				if(treeType == TreeType.CONDITION)
					loadBundle.conditionFilterValue(ConditionFilterView.TimeFilterValue.TWO_WEEKS);
			
				DetailListObjectContainer objectContainer = new DetailListObjectContainer();
				ElementLoaderTask task = new ElementLoaderTask(
						MapContentPanelFragment.this.getActivity(), 
						MapContentPanelFragment.this, 
						objectContainer, 
						loadBundle);
				// Stored before loading starts so that onTaskPostExecute can match the finished
				// task by identity.
				mElementLoaders.put(ci, new MapContentHelperPair(task, objectContainer));
				task.loadElements();
			}
		});
		mSlidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mMapFragment.hideAllButtons();
			}
		});
		mSlidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mMapFragment.showAllButtons();
			}
		});
		
		

	}
	
	/**
	 * Returns true at the first stored loader that is not cancelled and whose status is RUNNING;
	 * an empty map gives false.
	 */
	private boolean hasRunningTask() {
		boolean runningTask = false;
		for(Entry<CategoryItem, MapContentHelperPair> entry : mElementLoaders.entrySet()) {
			if(!entry.getValue().mElementLoaderTask.isCancelled() && entry.getValue().mElementLoaderTask.getStatus() == Status.RUNNING) {
				runningTask = true;
				Log.e(getClass(), "Task for " + entry.getKey().getName() + " has status running");
				break;
			}
		}
		return runningTask;
	}
	
	/**
	 * A listener that is already registered by equals is not added again, so each listener hears
	 * each click once.
	 */
	public void addSelectionListener(MapContentPanelSelectionListener listener) {
		if(!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeSelectionListener(MapContentPanelSelectionListener listener) {
		mListeners.remove(listener);
	}
		
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		Log.e(getClass(), "onCreate");
		// Without arguments no adapter or collector exists, and the list stays empty.
		if(getArguments() != null) {
			mListAdapter = new MapContentPanelListAdapter(getActivity(), mPanelItems);
			mCollectorTask = new CategoryItemCollectorTask(getActivity(), this);
			mCollectorTask.startCollecting(getArguments().getStringArray(ARG_CATEGORY_IDS));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.e(getClass(), "onCreateView");
		return inflater.inflate(R.layout.map_content_panel_fragment, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e(getClass(), "onResume");
		// onResume runs on each return to the fragment, so this check keeps the header from being
		// added twice; it is added as not selectable.
		if(getListView().getHeaderViewsCount() == 0) {
			mListViewHeader = new TextView(getActivity());
			mListViewHeader.setText(R.string.Zusaetzliche_Inhalte);
			mListViewHeader.setPadding(0, 0, 0, DimensionUtils.dpToPx(getActivity(),10));
			mListViewHeader.setTextColor(getResources().getColor(R.color.white));
			getListView().addHeaderView(mListViewHeader,null,false);
		}	
		// Must run after the header exists, because the layout step sets its visibility.
		adjustLayoutToConfiguration(getResources().getConfiguration());
	}
	
	/**
	 * Landscape shows the list header, hides the first child of the drawer handle and clears the
	 * content margins; portrait does the reverse and sets 65dp top and bottom margins.
	 */
	private void adjustLayoutToConfiguration(Configuration configuration) {
		LinearLayout handleLayout = ((LinearLayout) mSlidingDrawer.getHandle());
		RelativeLayout relativeLayout = ((RelativeLayout) mSlidingDrawer.getContent());
		
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mListViewHeader.setVisibility(View.VISIBLE);
			handleLayout.getChildAt(0).setVisibility(View.GONE);
			
			((RelativeLayout.LayoutParams)relativeLayout.getChildAt(0).getLayoutParams()).setMargins(0,0,0,0); // there is margin in portrait, which should be reseted to 0
		} else {
			mListViewHeader.setVisibility(View.INVISIBLE);
			handleLayout.getChildAt(0).setVisibility(View.VISIBLE);
			
			int margin = DimensionUtils.dpToPx(getActivity(), 65); // set this to add 65dp margin for the header and footer
		
			((RelativeLayout.LayoutParams)relativeLayout.getChildAt(0).getLayoutParams()).setMargins(0,margin,0, margin);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustLayoutToConfiguration(newConfig);
		Log.e(getClass(), "OnConfigChanged");
	}

	/**
	 * Takes a space-separated list of "lon,lat" pairs and builds one box covering a 50 km radius
	 * around each sampled point; null removes the limit and turns cluster display back on, while a
	 * non-null value turns it off. The limit affects only elements added later, not elements
	 * already on the map. An empty or malformed pair makes the parsing throw.
	 */
	public void limitToBounds(String bounds) {
		if(bounds == null) {
			mLimitBounds = null;
			mMapFragment.getClusterEngine().setShowClustersEnabled(true);
		} else {
			String[] values = bounds.split(" ");
			
			double R = 6371;
			double S = 50; // wirkungsradius in km
			// Angular radius in radians: 50 / 6371 is about 0.00785, so rDeg is about 0.45 degrees
			// of latitude.
			double r = S / R;
			double rDeg = Math.toDegrees(r);
			
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Samples every step-th point, for example 25 points give step 2 and use 13 points,
			// while fewer than 20 points give step 1 and use them all.
			final int step = Math.max(1, values.length / 10);
			for(int index = 0; index < values.length; index+=step) {
				String[] value = values[index].split(",");
				double lon = Double.parseDouble(value[0]);
				double lat = Double.parseDouble(value[1]);
				
				// The longitude offset grows by 1/cos(lat); at latitude 47 that is about 0.45 /
				// 0.682, roughly 0.66 degrees each way.
				final double x1 = lon - Math.toDegrees(r / Math.cos(Math.toRadians(lat)));
				final double x2 = lon + Math.toDegrees(r / Math.cos(Math.toRadians(lat)));
				final double y1 = lat + rDeg;
				final double y2 = lat - rDeg;
				
				// Adds the south-west and north-east corners of the point's box, so the builder
				// spans all boxes.
				builder.include(new LatLng(y2,x1)).include(new LatLng(y1,x2));
			}
			mLimitBounds = builder.build();
			mMapFragment.getClusterEngine().setShowClustersEnabled(false);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		position--; // skip index of the header view
		// The toggle comes first, so the state read next is the new one: the first click selects
		// and the second unselects.
		mListAdapter.onItemClicked(position);
		boolean checked = mListAdapter.isItemChecked(position);
		MapContentPanelItem item = (MapContentPanelItem)mListAdapter.getItem(position);
		for(MapContentPanelSelectionListener listener :  mListeners) {
			if(listener != null) {
				if(checked) {
					listener.onContentSelected(item.getCategoryItem(), item.getTreeType());
				} else {
					listener.onContentUnselected(item.getCategoryItem(), item.getTreeType());
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// cancel the running tasks
		if(mCollectorTask != null && mCollectorTask.getStatus() == Status.RUNNING)
			mCollectorTask.cancel(false);
		
		// Each loader is cancelled and the map cleared, so later task callbacks find no entries to
		// attach to.
		if(mElementLoaders != null && mElementLoaders.size() > 0) {
			for(Entry<CategoryItem, MapContentHelperPair> entry :  mElementLoaders.entrySet())
					entry.getValue().mElementLoaderTask.cancel(false);
			
			mElementLoaders.clear();
		}
	}
		
	/**
	 * Only the per-item callback below is used to fill the list.
	 */
	@Override
	public void onCategoryItemsCollected(CategoryItem[] items) {
		// not needed for the moment
	}

	@Override
	public void onCategoryItemCollected(TreeType treeType, CategoryItem item) {
		Log.e(getClass(), "Added " + item.getName());
		// For non-condition trees, a parent without an icon borrows the icon name of its first
		// child.
		if(treeType != TreeType.CONDITION) {
			if(item.getIconName() == null && item.hasChildren()) {
				Log.e(getClass(), "iconName was null ... using name of child " + item.getChild(0).getIconName());
				item.setIconName(item.getChild(0).getIconName());
			}
		}
		mPanelItems.add(new MapContentPanelItem(item,treeType));
		Log.v(this.getClass(), "added " + item.getName());
		// The adapter is attached only once the first row exists.
		if(getListAdapter() == null)
			setListAdapter(mListAdapter);
		
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Ties a loader to the container it fills; stored per category item in mElementLoaders.
	 */
	private class MapContentHelperPair {
		public ElementLoaderTask mElementLoaderTask;
		public DetailListObjectContainer mObjectContainer;
		
		public MapContentHelperPair(ElementLoaderTask elementLoaderTask, DetailListObjectContainer objectContainer) {
			mElementLoaderTask = elementLoaderTask;
			mObjectContainer = objectContainer;
		}		
	}
	
	/**
	 * Container listener attached when a loader finishes; only the bulk add and bulk remove
	 * callbacks act, and both forward to the cluster engine.
	 */
	private class IDetailListFakeFragment implements IDetailListFragment {

		@Override
		public DetailListTabType getTabType() {
			return null;
		}

		@Override
		public void onDetailListElementAdded(
				Collection<? extends TourOrPoi> elementList, TourOrPoi element) {
			
		}

		@Override
		public void onDetailListElementRemoved(
				Collection<? extends TourOrPoi> elementList, TourOrPoi element) {
			
		}

		@Override
		public void onDetailListElementsAdded(
				Collection<? extends TourOrPoi> elementList,
				Collection<? extends TourOrPoi> addedElements) {
			// Reads the container's whole element list, not only addedElements; with a limit set,
			// only elements inside the bounds are added, and no update is posted if none fall
			// inside.
			if(mLimitBounds != null) {
				List<IClusterable> clusterables = new ArrayList<IClusterable>();
				for(TourOrPoi t : elementList) {
					if(mLimitBounds.contains(t.asLatLng())) {
						clusterables.add(t);
					}
				}
				if(clusterables.size() > 0) {
					mMapFragment.getClusterEngine().addClusterables(clusterables);
					updateClusters();
				}
			} else {
				mMapFragment.getClusterEngine().addClusterables(elementList);
				updateClusters();
			}			
		}

		@Override
		public void onDetailListElementsCleared() {
		}

		@Override
		public void onDetailListElementsRemoved(Collection<? extends TourOrPoi> elementList,
				Collection<? extends TourOrPoi> removedElements) {
			// Removes exactly the elements the container reports as removed, as happens when a
			// category is unchecked.
			mMapFragment.getClusterEngine().removeClusterables(removedElements);
			updateClusters();
		}
		
		/**
		 * Posts the cluster update to the UI thread only while the map fragment is not being
		 * removed and its activity exists and is not finishing; otherwise the update is skipped.
		 */
		private void updateClusters() {
			if(!mMapFragment.isRemoving() && mMapFragment.getActivity() != null &&
					!mMapFragment.getActivity().isFinishing()) {
				mMapFragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMapFragment.getClusterEngine().updateClusters();						
					}					
				});
			}
		}

		@Override
		public void onDetailListSearchResult(
				Collection<? extends TourOrPoi> searchElements) {
			
		}

		@Override
		public void onDetailListSearchResultCleared(
				Collection<? extends TourOrPoi> elements) {
			
		}
		
	}

	@Override
	public void onTaskPreExecute(ElementLoaderTask task) {
		Log.e(getClass(), "onTaskPreExecute Callback");
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onTaskUpdated(ElementLoaderTask task, boolean finishing, String info) {
		Log.e(getClass(), "onTaskUpdated Callback" + finishing + " " +  info);
	}

	/**
	 * Matches the finished task by identity; if its category was unchecked meanwhile, the pair is
	 * gone and no listener is attached.
	 */
	@Override
	public void onTaskPostExecute(ElementLoaderTask task, int[] result) {
		Log.e(getClass(), "onTaskPostExecute Callback " + mElementLoaders.size());
		if(task.isCancelled() == false) {
			for(Entry<CategoryItem, MapContentHelperPair> entry :  mElementLoaders.entrySet()) {
				if(entry.getValue().mElementLoaderTask == task) {
					entry.getValue().mObjectContainer.addListener(new IDetailListFakeFragment());
					entry.getValue().mObjectContainer.refreshListeners();
				}
			}
			// The task is cancelled once its elements are handed over, so hasRunningTask no longer
			// counts it.
			task.cancel(false);
		}
	
		if(!hasRunningTask()) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Row model pairing a category with the tree type it came from.
	 */
	private static class MapContentPanelItem {
		private CategoryItem mCategoryItem;
		private TreeType mTreeType;
		
		public MapContentPanelItem(CategoryItem categoryItem, TreeType treeType) {
			mCategoryItem = categoryItem;
			mTreeType = treeType;
		}

		public CategoryItem getCategoryItem() {
			return mCategoryItem;
		}

		public TreeType getTreeType() {
			return mTreeType;
		}
	}
	
	/**
	 * Stores checked states by position in a SparseBooleanArray, where a position never set reads
	 * as false.
	 */
	public static class MapContentPanelListAdapter extends BaseAdapter  {
		
		private LayoutInflater mInflater;
		private List<MapContentPanelItem> mElements;
		private ImageLoader mImageLoader;
		private SparseBooleanArray mCheckedItems;
		/**
		 * One field reused across getView calls and overwritten on each call.
		 */
		private ViewHolder holder;
		private OnCheckedChangeListener mCheckListener;
		
		private static class ViewHolder {
			ImageView icon; 
			TextView text;
			CheckBox checkBox;
		}
		
		public MapContentPanelListAdapter(Context context, List<MapContentPanelItem> elements) {
			mInflater = LayoutInflater.from(context);
			mElements = elements;
			mImageLoader = ImageLoaderManager.getImageLoaderInstance(context);
			mCheckedItems = new SparseBooleanArray();
			// Writes the new state to the position stored in the checkbox tag, so a tap on the box
			// itself also updates the stored state.
			mCheckListener = new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int position = ((Integer)buttonView.getTag()).intValue();
					mCheckedItems.put(position, isChecked);
				}
			};
		}
		
		@Override
		public int getCount() {
			return mElements.size();
		}

		@Override
		public Object getItem(int position) {
			return mElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Flips the stored state, where an unset position counts as false, and redraws the list so
		 * the checkbox follows.
		 */
		public void onItemClicked(int position) {
			mCheckedItems.put(position,!mCheckedItems.get(position));
			notifyDataSetChanged();
		}

		public boolean isItemChecked(int position) {
			return mCheckedItems.get(position);
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.map_content_panel_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.map_content_panel_list_item_icon);
				holder.text = (TextView)convertView.findViewById(R.id.map_content_panel_list_item_title);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.map_content_panel_list_item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			MapContentPanelItem item = mElements.get(position);
			
			// Condition rows use a fixed icon and title; other rows show the category name and
			// load an icon by icon name, and the icon is hidden when there is none.
			if(item.getTreeType() == TreeType.CONDITION) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.iconnav_btn_aktuelle_bedingung);
				holder.text.setText(R.string.Aktuelle_Bedingungen);
			} else {				
				holder.text.setText(item.getCategoryItem().getName());
				if(item.getCategoryItem().getIconName() != null) {
					holder.icon.setVisibility(View.VISIBLE);
					mImageLoader.displayImage(String.format("http://res.static.example/icons/provider/%1$s/%1$s.geocontent.png",
							item.getCategoryItem().getIconName()),holder.icon);
				} else
					holder.icon.setVisibility(View.INVISIBLE);	
			}
			// The tag is set before setChecked, so any change callback on a recycled view writes
			// to this row's position and not the old one.
			holder.checkBox.setTag(Integer.valueOf(position));
			holder.checkBox.setChecked(mCheckedItems.get(position));
			holder.checkBox.setOnCheckedChangeListener(mCheckListener);
			
			return convertView;
		}
	}
	
	/**
	 * Receives the row's category and tree type on each click, choosing the method by the row's
	 * new checked state.
	 */
	public static interface MapContentPanelSelectionListener {
		public void onContentSelected(CategoryItem ci, TreeType treeType);
		public void onContentUnselected(CategoryItem ci, TreeType treeType);
	}
}
