/*
 * Shows a category menu as a list and opens the next screen for the tapped row. onCreate reads the
 * mode, tree type and filters either from a deep-link URI path or from intent extras, sizes the
 * layout, and starts PopulateListTask. That task loads category names or navigation item titles
 * off the UI thread, then hands them to the elements vector that backs the adapter. While loading,
 * it records which categories were hidden or have a single child; onItemClick uses those records
 * to map a tapped row back to its category index and then opens a deeper submenu, a region
 * chooser, a detail list or a URI target. When started for a result, a tap returns the built
 * intent to the caller instead of starting it.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.mirorix.adapters.DefaultListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.location.LocationManagement;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.navigation.UriParser;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.ImageLoader;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;
import de.mirorix.utils.SeasonalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

public class SubMenuListActivity extends SherlockListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Values of the "ACTIVITY_MODE" extra; each selects one branch in onCreate, in
	 * PopulateListTask.doInBackground and in onItemClick.
	 */
	public static final int MODE_SUBMENU = 13;
	public static final int MODE_SUBSUBMENU = 14;
	public static final int MODE_SUBMENU_ADDITIONAL = 15;
	public static final int MODE_SUBMENU_DYNAMIC = 16;
	
	
	private Resources resources;
	private String headerText;
	private TreeType treeType;
	private OAApiV2 mApiV2;

	/**
	 * Current mode; PopulateListTask can switch it from MODE_SUBMENU to MODE_SUBSUBMENU on its
	 * worker thread when the tree has a single root category, so clicks are then handled as a
	 * sub-submenu.
	 */
	private int thisCase;

	private NavigationItem navigationSubMenu;


	private View placeHolderViewTop;

	/**
	 * Index of the parent category whose children are listed; 0 when the single-root shortcut
	 * applies, -1 for toptips, otherwise the "position" extra.
	 */
	private int parentPosition;

	/**
	 * Category indices, in the unfiltered dataset, whose only child is shown in place of the
	 * parent; such rows open the child directly.
	 */
	private Vector<Integer> mSingleChildCats;
	/**
	 * Dataset indices left out of the list, in ascending order, so getPositionInDataset can turn a
	 * visible row back into a dataset index.
	 */
	private Vector<Integer> mRemovedCats;
	
	/**
	 * Backing list shared with defaultListAdapter; it is only filled on the UI thread in
	 * onPostExecute.
	 */
	private Vector<String> elements;
	private DefaultListAdapter defaultListAdapter;

	private ActionBarManager mActionBarManager;
	private ImageView mBackgroundImageView;
		
	private AdView adView;
	private RelativeLayout adViewLayout;

	/**
	 * Layout weights in percent; mWeight is the weight sum, 100 plus the extra share for the area
	 * without content under the action bar.
	 */
	private float mMarginTopPercent;
	private float mMarginBottomPercent;
	private float mNoContentTopPercent;
	private float mWeight;

	/**
	 * Optional "source_ids" extra, passed unchanged to every screen this one opens.
	 */
	private String[] mSourceIds;
	
	/**
	 * Holds a filter starting with "prefix=" or "tagPrefix="; PopulateListTask applies it to the
	 * names or tags of the loaded categories.
	 */
	private String mToptipPrefixFilter;
	
	/**
	 * Identifier of the dynamic menu that MODE_SUBMENU_DYNAMIC loads through OAApiV1.
	 */
	private String mDynamicMenuIdentifier;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		
		setContentView(R.layout.submenu_listactivity);		
		
		mBackgroundImageView = (ImageView) findViewById(R.id.submenulist_background_image);
		// The background image starts out padded so that it scales to sit either below the action
		// bar at the top or at the bottom, as the app property chooses.
		ImageLoader.setFullscreenImage(this, mBackgroundImageView, SeasonalUtils.getTableBackgroundId());
		
		if (AppProperties.alignSubmenuBackgroundImageOnTop()) {
			mBackgroundImageView.setPadding(0, DimensionUtils.getPaddingForCorrectScaling(this) - DimensionUtils.getActionBarHeight(this), 0, 0);
		} else {
			mBackgroundImageView.setPadding(0, 0, 0, DimensionUtils.getPaddingForCorrectScalingWithActionBar(this));		
		}		

		mApiV2 = OAApiV2.instance(this);
		
		resources = getResources();
		mSingleChildCats = new Vector<Integer>();
		mRemovedCats = new Vector<Integer>();
		elements = new Vector<String>();
		
		// The adapter wraps the elements vector itself, so adding to elements and calling
		// notifyDataSetChanged updates the list.
		defaultListAdapter = new DefaultListAdapter(this, elements);
		setListAdapter(defaultListAdapter);
		getListView().setOnItemClickListener(this);
		
		placeHolderViewTop = findViewById(R.id.submenu_placeholderTop);
		
		// The banner's container becomes visible only once an ad has loaded, so an empty slot
		// stays hidden when no ad arrives.
		if (AppProperties.includeAdMob()) {
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.admob_id));
			adView.setAdSize(AdSize.BANNER);
			adViewLayout = (RelativeLayout)findViewById(R.id.submenulistAdViewLayout);
			adViewLayout.addView(adView);
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					if (adViewLayout != null	&& adViewLayout.getVisibility() == View.GONE) {
						adViewLayout.setVisibility(View.VISIBLE);
					}
					
				}

			});

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		// deep link handling for first submenu elements
		if (getIntent().getData() != null) {
			
			
			// A deep link may open this screen with nothing beneath it, so the up arrow is enabled
			// here to give the user a way back.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			Log.e(this.getClass(), "Launched by extern uri " + getIntent().getData().toString());
			
			try {
				// The first path segment picks the tree type; for example a URI whose first
				// segment is "tours" opens the tour categories in MODE_SUBMENU. Any exception
				// during parsing is only printed, which leaves treeType unset.
				List<String> params = getIntent().getData().getPathSegments();
				Log.e(this.getClass(), "Path segments size " + params.size());
				
				if (params != null) {
					
					if (params.get(0).equals("pois")) {
						thisCase = SubMenuListActivity.MODE_SUBMENU;
						treeType = TreeType.POI;
						headerText = getString(R.string.Kategorien);								
					} else if (params.get(0).equals("tours")) {
						thisCase = SubMenuListActivity.MODE_SUBMENU;
						treeType = TreeType.TOUR;
						headerText = getString(R.string.Touren);
					} else if (params.get(0).equals("huts")) {
						thisCase = SubMenuListActivity.MODE_SUBMENU;
						treeType = TreeType.HUT;
						headerText = getString(R.string.Huetten);
					} else if (params.get(0).equals("offers")) {
						thisCase = SubMenuListActivity.MODE_SUBMENU;
						treeType = TreeType.OFFER;
						headerText = getString(R.string.Angebote);
					} else if (params.get(0).equals("skiresorts")) {
						thisCase = SubMenuListActivity.MODE_SUBMENU;
						treeType = TreeType.SKIRESORT;
						headerText = getString(R.string.Skigebiete);
					}  else if (params.get(0).startsWith("toptipps") || params.get(0).startsWith("toptips")) {
						thisCase = SubMenuListActivity.MODE_SUBSUBMENU;
						treeType = TreeType.TOPTIP;
						headerText = getString(R.string.toptips);
						
						Log.e(this.getClass(), getIntent().getDataString());
						String toptipFilter = UriParser.extractToptipFilter(getIntent().getDataString());
						Log.e(this.getClass(), toptipFilter);
						// Prefix filters are kept for the background load, while name and tag
						// filters jump straight to a single category.
						if (toptipFilter != null && (toptipFilter.startsWith("prefix=") || toptipFilter.startsWith("tagPrefix="))) {
							mToptipPrefixFilter = toptipFilter;
						} else if (toptipFilter != null && (toptipFilter.startsWith("name=") || toptipFilter.startsWith("tag="))) {
							// This may start another activity and finish this one; onCreate then
							// stops before populating.
							handleToptipNameFilter(toptipFilter);
						} else {
							mToptipPrefixFilter = null;
						}
					}
				}
			} catch (Exception e) {e.printStackTrace();}
				
		} else {
		
			// handling of intent from other intent or other activity
			String treeTypeName = getIntent().getStringExtra("treeType");
			if (treeTypeName != null) {
				treeType = TreeType.valueOf(treeTypeName);
			}
			
			headerText = getIntent().getStringExtra("headerText");
			thisCase = getIntent().getIntExtra("ACTIVITY_MODE", MODE_SUBMENU);
			
			if (getIntent().hasExtra("source_ids")) {
				mSourceIds = getIntent().getStringArrayExtra("source_ids");
			}
			
			// The "toptip_filter" extra follows the same three-way rule as the deep-link query
			// filter above.
			if (getIntent().hasExtra("toptip_filter")) {
				String toptipFilter = getIntent().getStringExtra("toptip_filter");
				if (toptipFilter != null && (toptipFilter.startsWith("prefix=") || toptipFilter.startsWith("tagPrefix="))) {
					mToptipPrefixFilter = toptipFilter;
				} else if (toptipFilter != null && (toptipFilter.startsWith("name=") || toptipFilter.startsWith("tag=")) ) {
					handleToptipNameFilter(toptipFilter);
				} else {
					mToptipPrefixFilter = null;
				}
			}
			
			if (getIntent().hasExtra("navigationDynamicMenu")) {
				mDynamicMenuIdentifier = getIntent().getStringExtra("navigationDynamicMenu");
			}
		}
		
		// Restores the location saved by onSaveInstanceState, but only when the static current
		// location has been lost, for example after the process was recreated.
		if (instanceState != null && LocationManagement.CURRENT_LOCATION == null) {
			double[] location = instanceState.getDoubleArray("currentLocation");
			if (location != null) {
				Location currentLocation = new Location("current");
		    	currentLocation.setLatitude(location[0]);
		    	currentLocation.setLongitude(location[1]);
		    	LocationManagement.CURRENT_LOCATION = currentLocation;
			}
		}
		
		// A deep link with an unknown first segment, or an intent without "treeType", leaves
		// treeType unset; a name or tag filter has already handed over to the detail list. Either
		// way this screen closes without loading.
		if (treeType == null || isFinishing()) {
			finish();
			return;
		}
		Log.e(this.getClass(), "Submenulist onCreate(), CASE="+thisCase +  " treeType="+treeType.name());
		
		// The margins are percentages stored as string resources; parseFloat throws if one of them
		// is not a number.
		mMarginTopPercent = Float.parseFloat(resources.getString(R.string.submenulist_margin_top_percent));
		mMarginBottomPercent = Float.parseFloat(resources.getString(R.string.submenulist_margin_bottom_percent));
		mNoContentTopPercent = DimensionUtils.getNoContentSpaceRatioWithActionBar(this);
		
		// For example, with a no-content ratio of 20 the weighted layout divides 120 units: 100
		// for the margins and the list, plus 20 for the area that can sit under the action bar.
		mWeight = 100 + mNoContentTopPercent;
		
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.submenu_linear_weighted_navigation);
		linearLayout.setWeightSum(mWeight);
		
		// Must run after the margin fields above are set, because the portrait layout weights are
		// computed from them.
		setNeededBackgroundColor(getResources().getConfiguration());
		
		// The task's argument list depends on the mode: first the mode, then the tree type, or the
		// parent position and the tree type, or the navigation item, or the dynamic menu id;
		// doInBackground unpacks them in that order.
		if (thisCase == MODE_SUBMENU) {
			// MODE_SUBMENU
			new PopulateListTask().executeWrapped(thisCase, treeType);
		} else if (thisCase == MODE_SUBSUBMENU) {
			// MODE_SUBSUBMENU
			parentPosition = getIntent().getIntExtra("position", 0);
			new PopulateListTask().executeWrapped(thisCase, parentPosition, treeType);
		} else if (thisCase == MODE_SUBMENU_ADDITIONAL) {
			// MODE_SUBMENU_ADDITIONAL
			navigationSubMenu = (NavigationItem)getIntent().getParcelableExtra("navigationSubMenu");
			new PopulateListTask().executeWrapped(thisCase, navigationSubMenu);
		} else if (thisCase == MODE_SUBMENU_DYNAMIC) {
			// MODE_SUBMENU_DYNAMIC 
			new PopulateListTask().executeWrapped(thisCase, mDynamicMenuIdentifier);
		}
		

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(headerText);
		
		
		
		// prepare fullscreen ads
		if (AppProperties.includeAdMob()) {
			// Only the constructor is called; the instance itself is not kept.
			new AdsFullscreenManager(this);
		}
		
		
	}

	/**
	 * Saves the shared current location as a latitude/longitude pair so that onCreate can rebuild
	 * it after recreation.
	 */
	public void onSaveInstanceState(Bundle outState) {
	  if (LocationManagement.CURRENT_LOCATION != null) {
	  	double[] location = new double[]{LocationManagement.CURRENT_LOCATION.getLatitude(), LocationManagement.CURRENT_LOCATION.getLongitude()};
	  	outState.putDoubleArray("currentLocation", location);
	  }
	  super.onSaveInstanceState(outState);
	};
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Lets the action bar manager react to the home/up item before the default handling runs.
		mActionBarManager.handleHomeAsUp(item);
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Opens the detail list for one category named by a "name=" or "tag=" filter and finishes this
	 * screen. The value loses its first and last character, so name="Huts" gives Huts; a value
	 * shorter than two characters makes substring throw, and that is caught and printed. Only a
	 * "name=" filter also sets the header. Because finish() is called here, onCreate sees
	 * isFinishing() and returns without loading.
	 */
	private void handleToptipNameFilter(String toptipFilter) {
		try {
			String categoryName = "";
			if (toptipFilter.startsWith("name=")) {
				categoryName = toptipFilter.replace("name=", "");
			} else if (toptipFilter.startsWith("tag=")) {
				categoryName = toptipFilter.replace("tag=", "");
			}
			categoryName = categoryName.substring(1, categoryName.length() - 1);
			Intent intent;
			intent = new Intent(this, DetailListTabActivity.class);
			intent.putExtra("treeType", treeType.name());
			intent.putExtra("categoryName", categoryName);
			if (toptipFilter.startsWith("name=")) {
				intent.putExtra("headerText", categoryName);
			}
			Log.e(this.getClass(), "starting DetailList: categoryName "+ categoryName);
			intent.putExtra("ACTIVITY_MODE", 10);
			startActivity(intent);
			finish();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Loads the list entries on a worker thread into mListItems, then copies them into elements on
	 * the UI thread. It also fills mSingleChildCats and mRemovedCats and may change thisCase and
	 * parentPosition, which onItemClick reads later.
	 */
	public class PopulateListTask extends AsyncTask<Object, Object, Object> {

		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;
		private List<String> mListItems;
		private int currentCase = 0;
		
		/**
		 * From Honeycomb on, plain execute() runs tasks one after another on a single thread, so
		 * the thread pool is used to keep this load from waiting behind other AsyncTasks.
		 */
		public void executeWrapped(Object ... tasks) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tasks);
			} else {
				execute(tasks);
			}
		}
		
		@Override
		protected void onPreExecute() {
			mListItems = new ArrayList<String>();
			
			progressTimer = new ProgressTimer();
			// The progress dialog appears only if loading takes longer than 400 ms. The lock on
			// progressTimer and the cancelled check stop the dialog from opening after
			// onPostExecute has already cancelled the timer. Cancelling the dialog closes the
			// screen.
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
						      progressDialog = ProgressDialog.show(SubMenuListActivity.this, "", getString(R.string._Wird_geladen_____), true, true,
						          new DialogInterface.OnCancelListener() {
						            public void onCancel(DialogInterface dialog) {
						                dialog.dismiss();
						                finish();
						            }
						          });
								}
							}
						}
					});
				}
			}, 400);
			
			SubMenuListActivity.this.setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Object doInBackground(Object... taskProperties) {

			// taskProperties[0] is always the mode; the other entries depend on it, as built in
			// onCreate.
			currentCase = (Integer)taskProperties[0];
			
			switch (currentCase) {
			case MODE_SUBMENU:
				if (taskProperties.length > 1 && taskProperties[1] != null) {
					
					TreeType smTreeType = (TreeType) taskProperties[1];
					
					CatTree tree = mApiV2.getCatTree(SubMenuListActivity.this, smTreeType);
					if (tree != null) {
						if (tree.getCategory() != null) {
							ArrayList<Category> cats = tree.getCategory();
							
							// only if 1 Child category exists, then show subchilds of this child. Else, all actual categories are listed.
							if (cats.size() == 1) {
								cats = cats.get(0).getCategory();
								parentPosition = 0;
								thisCase = MODE_SUBSUBMENU;
	
								for (int i = 0; i < cats.size(); i++) {
									String categoryName = cats.get(i).getName();
									mListItems.add(categoryName);
								}
							} else {
								for (int i = 0; i < cats.size(); i++) {
									
									ArrayList<Category> subCats = cats.get(i).getCategory();
									
									if (subCats.size() != 0) {
										String toPublish;
										if (subCats.size() == 1) {
											toPublish = subCats.get(0).getName();
											mSingleChildCats.add(i);
										} else {
											toPublish = cats.get(i).getName();
										}
										mListItems.add(toPublish);						
									} else {
										mRemovedCats.add(i);
									}
								}
							}
						}
					}
	
				}
				break;
			case MODE_SUBSUBMENU:
				if (taskProperties.length > 2 && taskProperties[1] != null && taskProperties[2] != null) {
					int ssmPos = (Integer)taskProperties[1];
					
					TreeType ssmTreeType = (TreeType)taskProperties[2];
					CatTree cTree = mApiV2.getCatTree(SubMenuListActivity.this, ssmTreeType);
					if (cTree != null) {
						if (cTree.getCategory() != null) {
							ArrayList<Category> subCats;
							
							// Toptip categories are listed straight from the top level instead of
							// under a parent, and parentPosition -1 marks that for the click
							// handler.
							if (ssmTreeType == TreeType.TOPTIP) {
								subCats = cTree.getCategory();
								
								// toptips fallback
								parentPosition = -1;
							} else {
								// ssmPos must be a valid index into the top-level categories; an
								// out-of-range position throws and the task fails.
								subCats = cTree.getCategory().get(ssmPos).getCategory();
							}
							
							for (int i = 0; i < subCats.size(); i++) {
								String categoryName = subCats.get(i).getName();
								
								// Rows that fail a filter are recorded as removed, so visible rows
								// can still be mapped to their original indices.
								if (mToptipPrefixFilter != null) {
									if (mToptipPrefixFilter.startsWith("prefix=")) {
										// filter with prefix
										String filter = mToptipPrefixFilter.replace("prefix=", "");
										// As in handleToptipNameFilter, the first and last
										// character are dropped: prefix="Win" gives the filter
										// Win, so "WinHiking" is listed as "Hiking" and "Summer"
										// is removed.
										filter = filter.substring(1, filter.length() - 1);
										if (categoryName.startsWith(filter)) {
											categoryName = categoryName.replace(filter, "");
											mListItems.add(categoryName);
										} else {
											mRemovedCats.add(i);
										}
									} else if (mToptipPrefixFilter.startsWith("tagPrefix=")) {
										// filter with tag prefix
										String filter = mToptipPrefixFilter.replace("tagPrefix=", "");
										filter = filter.substring(1, filter.length() - 1);
										String categoryTag = subCats.get(i).getTag();
										// A tag filter only decides whether a row is shown; the
										// name is listed unchanged.
										if (categoryTag.startsWith(filter)) {
											mListItems.add(categoryName);
										} else {
											mRemovedCats.add(i);
										}
									} else {
										mListItems.add(categoryName);
									}
								} else {
									mListItems.add(categoryName);
								}
							}
						}
					}
				}
				break;
			case MODE_SUBMENU_ADDITIONAL:
				if (taskProperties.length > 1 && taskProperties[1] != null) {
					NavigationItem navigationSubMenu = (NavigationItem)taskProperties[1];
					for (int i = 0; i < navigationSubMenu.size(); i++) {
						mListItems.add(navigationSubMenu.getNavigationItem(i).getTitle());
					}
				}
				break;
			case MODE_SUBMENU_DYNAMIC:
				if (taskProperties.length > 1 && taskProperties[1] != null) {
					
					OAApiV1 api = OAApiV1.instance(SubMenuListActivity.this);
					DynamicMenu menu = api.loadDynamicMenu((String)taskProperties[1]);
					
					if (menu != null) {
						NavigationItem navigationDynamicMenu = menu.getNavigationItem();
						// Stored on the activity so that onItemClick can look up the tapped title
						// in this menu.
						SubMenuListActivity.this.navigationSubMenu = navigationDynamicMenu;
						for (int i = 0; i < navigationDynamicMenu.size(); i++) {
							mListItems.add(navigationDynamicMenu.getNavigationItem(i).getTitle());
						}
					}
				}
				break;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object ... update) {
			
		}

		@Override
		protected void onPostExecute(Object arg0) {
			// Cancels the timer under the same lock as the delayed show, then dismisses the dialog
			// if it has already appeared.
			synchronized (progressTimer) {
    		progressTimer.cancel();
				if(progressDialog != null && progressDialog.isShowing()){
	        progressDialog.dismiss();
		    }
			}
	    
	    SubMenuListActivity.this.setSupportProgressBarIndeterminateVisibility(false);
	    
			elements.addAll(mListItems);

			// An empty list is treated as a load failure: a dialog that cannot be cancelled
			// reports a connection error, and its OK button closes the screen.
			if (defaultListAdapter.getCount() == 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(SubMenuListActivity.this);
				String title = getString(R.string.Verbindungsfehler);
				String message = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
				
				builder.setTitle(title).setMessage(message).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										SubMenuListActivity.this.finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				defaultListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches and destroys the banner before the activity goes away; the view exists only
		// when ads are enabled.
		if (adViewLayout != null && adView != null) {
			adViewLayout.removeView(adView);
			adViewLayout.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setNeededBackgroundColor(newConfig);
	}
	
	
	/**
	 * In landscape the top placeholder gets weight 0, the list gets 100 and the background image
	 * is hidden. In portrait, with a top margin of 10, a bottom margin of 5 and a no-content ratio
	 * of 20, aligning at the bottom gives a placeholder weight of 30 and a list weight of 85.
	 * Aligning on top gives 10 and 105 instead. Either way 5 of the 120 units are left over.
	 */
	private void setNeededBackgroundColor(Configuration configuration) {
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			LinearLayout.LayoutParams placeHolderTopLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
			placeHolderViewTop.setLayoutParams(placeHolderTopLayoutParam);

			LinearLayout.LayoutParams linLayoutParamList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100);
			getListView().setLayoutParams(linLayoutParamList);
			
			mBackgroundImageView.setVisibility(ImageView.GONE);
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
						
			Log.e(this.getClass(), " "+mMarginTopPercent + " " + mMarginBottomPercent);
			
			boolean alignOnTop = false;
			// A top margin of 0 counts as aligning on top even when the app property is off.
			if (AppProperties.alignSubmenuBackgroundImageOnTop() || (!AppProperties.alignSubmenuBackgroundImageOnTop() && mMarginTopPercent == 0)) {
				alignOnTop = true;
			}
						
			LinearLayout.LayoutParams placeHolderTopLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, mMarginTopPercent + (alignOnTop ? 0 : mNoContentTopPercent));
			placeHolderViewTop.setLayoutParams(placeHolderTopLayoutParam);

			LinearLayout.LayoutParams linLayoutParamList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100 - mMarginTopPercent - mMarginBottomPercent + (alignOnTop ? mNoContentTopPercent : 0));
			getListView().setLayoutParams(linLayoutParamList);
			
			mBackgroundImageView.setVisibility(ImageView.VISIBLE);
		}
	}
	
	
	/**
	 * Turns a visible row into an index in the unfiltered category list by stepping over each
	 * removed index at or below it. The removed indices were recorded in ascending order, which
	 * this relies on. Example: removed [1, 3] and row 2 give 2 → 3 (1 ≤ 2) → 4 (3 ≤ 3), so row 2
	 * is dataset index 4.
	 */
	private int getPositionInDataset(int pos) {
		if (mRemovedCats.size() != 0) {
			for (Integer i : mRemovedCats) {
				Log.e(this.getClass(), "Removedcat: " + i);
				if (i <= pos) {
					pos++;
				}
			}
		}
		return pos;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The label is read before the row is remapped, because the adapter only knows visible
		// positions.
		String text = (String) parent.getAdapter().getItem(position);
		Log.e(this.getClass(), "pos" + position);
		position = getPositionInDataset(position);
		Log.e(this.getClass(), "pos2 " + position);
		
		int[] positions = new int[2];
		NavigationItem item;
		String uri;
		Intent intent;
		
		switch (thisCase) {
		case MODE_SUBMENU:			
			// A single-child category opens its only child directly: positions holds the child
			// index 0 and the parent index.
			if (mSingleChildCats.contains(position)) {
				
				positions[0] = 0;
				positions[1] = position;
				
				if (AppProperties.includeRegionFilter()) {
					CatTree tree = mApiV2.getCatTree(this, treeType);
					String categoryId = tree.getCategoryId(positions[1], positions[0]);
					String categoryName = tree.getCategoryNameById(categoryId);
					
					intent = new Intent(this, RegionChooserActivity.class);
					intent.putExtra("treeType", treeType.name());
					intent.putExtra("categoryName", categoryName);
					intent.putExtra("categoryIds", categoryId);
					intent.putExtra("headerText", getString(R.string.Region_waehlen));
					if (mSourceIds != null) {
						intent.putExtra("source_ids", mSourceIds);
					}
					
					// started for a result?
					if (getCallingActivity() == null) {
						startActivity(intent);
					} else {
						setResult(RESULT_OK, intent);
						finish();
					}
					
				} else {			
					intent = new Intent(this, DetailListTabActivity.class);
					intent.putExtra("treeType", treeType.name());
					intent.putExtra("ACTIVITY_MODE", 10);
					intent.putExtra("headerText", text);
					intent.putExtra("positions", positions);
					if (mSourceIds != null) {
						intent.putExtra("source_ids", mSourceIds);
					}
					
					// started for a result?
					if (getCallingActivity() == null) {
						startActivity(intent);
					} else {
						setResult(RESULT_OK, intent);
						finish();
					}	
				}
			} else {
				// Otherwise the tapped category opens another instance of this activity listing
				// its children in MODE_SUBSUBMENU.
				intent = new Intent(this, SubMenuListActivity.class);
				intent.putExtra("headerText", text);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("position", position);
				intent.putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBSUBMENU);
				if (mSourceIds != null) {
					intent.putExtra("source_ids", mSourceIds);
				}

				// started for a result? then forward it
				if (getCallingActivity() == null) {
					startActivity(intent);
				} else {
					// In result mode the next screen keeps this screen's header, and
					// FORWARD_RESULT sends its result straight to the original caller, which is
					// why this instance can finish at once.
					intent.putExtra("headerText", headerText);
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intent);
					finish();
				}
			}
			break;
		case MODE_SUBSUBMENU:
			
			// positions is [child index, parent index]. For toptips the parent is -1, and toptips
			// never go through the region chooser.
			positions[0] = position;
			positions[1] = parentPosition;
			
			if (AppProperties.includeRegionFilter() && treeType != TreeType.TOPTIP) {
				CatTree tree = mApiV2.getCatTree(this, treeType);
				String categoryId = tree.getCategoryId(positions[1], positions[0]);
				String categoryName = tree.getCategoryNameById(categoryId);
				
				intent = new Intent(this, RegionChooserActivity.class);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("categoryName", categoryName);
				intent.putExtra("categoryIds", categoryId);
				intent.putExtra("headerText", getString(R.string.Region_waehlen));
				
				if (mSourceIds != null) {
					intent.putExtra("source_ids", mSourceIds);
				}
				
				// started for a result?
				if (getCallingActivity() == null) {
					startActivity(intent);
				} else {
					setResult(RESULT_OK, intent);
					finish();
				}
				
			} else {	
			
				intent = new Intent(this, DetailListTabActivity.class);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("ACTIVITY_MODE", 10);
				intent.putExtra("headerText", text);
				intent.putExtra("positions", positions);
				if (mSourceIds != null) {
					intent.putExtra("source_ids", mSourceIds);
				}
				// started for a result?
				if (getCallingActivity() == null) {
					startActivity(intent);
				} else {
					setResult(RESULT_OK, intent);
					finish();
				}
				
			}
			
			break;
		// Both menu modes share one handler. Items are looked up by title, so the tapped label
		// must match an item in navigationSubMenu.
		case MODE_SUBMENU_ADDITIONAL:
			// menu pressed
		case MODE_SUBMENU_DYNAMIC:
			// dynamic menu pressed
			item = navigationSubMenu.getNavigationItemByTitle(text);
			
			if (!item.isMenu()) {
				uri = item.getUri();
				// A leaf item is resolved from its URI; if no intent results, nothing is started.
				intent = NavigationItemsHelper.getIntentFromUri(this, uri, text);
			} else {
				intent = new Intent(this, SubMenuListActivity.class);
				intent.putExtra("headerText", text);
				intent.putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBMENU_ADDITIONAL);
				// Nested menus pass POI as the tree type only so that onCreate, which finishes
				// when treeType is missing, goes on to show the menu.
				intent.putExtra("treeType", TreeType.POI.name());
				intent.putExtra("navigationSubMenu", item);
			}
			if (intent != null) {
				// A target activity that cannot be started is reported with a toast instead of a
				// crash.
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			break;
		}

	}

}
