/*
 * Builds and holds, once per process, the composite data provider used for API data, and caches
 * the category trees and the region list loaded through it. Internal storage, the "ApiCache"
 * assets and the web provider are registered as read providers, with internal storage as the only
 * write provider. The web provider gets transformation rules that parse top-tip trees, tours/POIs
 * and detailed tours/POIs into web-specific classes, plus a listener that preloads top-tip
 * details. Each tree is loaded lazily per TreeType and kept until reloadTreeFromCache replaces it;
 * updateCatTree refreshes only the stored copy. The region list can be preloaded on a background
 * thread that getRegionTree waits on.
 */
package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.WebTopTipTree;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OAApiV2 implements IDataProviderListener {
	
	/**
	 * Fetched once when the singleton is built; the language is read from this object each time an
	 * identifier is built.
	 */
	private ApiSettings mApiSettings = AppProperties.getApiSettings();
	
	private ArrayedDataProvider mDataProvider;
	
	private static OAApiV2 unique = null;
	
	/**
	 * Each tree field stays null until a load for its TreeType returns an object; a null result
	 * leaves it null, so the next call tries again.
	 */
	private CatTree mTourtree;
	private CatTree mHutTree;
	private CatTree mOfferTree;
	private CatTree mPoitree;
	private CatTree mToptiptree;
	private CatTree mSkiresortTree;
	private CatTree mConditionTree;
	
	private ArrayList<Region> mRegions;
	
	/**
	 * Kept so getRegionTree can tell whether a preload is still running and wait for it.
	 */
	private Thread mRegionTreePreLoaderThread;
	
	
	private OAApiV2(Context context) {
				
		// This one instance is both a read provider and the write provider, so objects stored
		// through it are found by later reads.
		AbstractDataProvider internalFSDataProvider = new InternalFSJsonProvider(context);
		AbstractDataProvider assetsDataProvider = new AssetsJsonProvider(context, "ApiCache");
		AbstractDataProvider internetDataProvider = new WebJsonProvider(context);

		mDataProvider = new ArrayedDataProvider(context)
			.addReadProviders(
					internalFSDataProvider, 
					assetsDataProvider, 
					internetDataProvider
				)
			.addWriteProviders(
					internalFSDataProvider 
			);
		
		// register transformations
		internetDataProvider.setTransformationEnabled(true);
	
		// Top-tip trees from the web are parsed as WebTopTipTree without consuming a wrapper, and
		// only for identifiers starting with the top-tip identifier; localized tree identifiers
		// keep that prefix, so the rule still matches. Other CatTree loads from the web are not
		// transformed.
		internetDataProvider.addTransformationRule(CatTree.class, 
				new TransformationRules.TransformationRule<CatTree>(WebTopTipTree.class, false).restrictToIdentifierPrefix(TreeType.TOPTIP.getIdentifier()));
		
		// Tours/POIs and their detailed form are transformed for any identifier, with the wrapper
		// consumed during parsing.
		internetDataProvider.addTransformationRule(TourOrPoi.class, 
				new TransformationRules.TransformationRule<TourOrPoi>(WebTourOrPoi.class, true));
		
		internetDataProvider.addTransformationRule(DetailedTourOrPoi.class,
				new TransformationRules.TransformationRule<DetailedTourOrPoi>(DetailedWebTourOrPoi.class, true));
					
		internetDataProvider.registerTransformListener(new OAApiTransformListener(context));			
	
		// The callbacks below only log each load and store.
		mDataProvider.registerDataProviderListener(this);
	}
	
	public static OAApiV2 instance(Context context) {
		if (unique == null) {
			// The application context avoids holding an activity for the life of the singleton;
			// only the first caller's context is used, later ones are ignored.
			unique = new OAApiV2(context.getApplicationContext());
		}
		return unique;
	}
	
	public ArrayedDataProvider getDataProvider() {
		return mDataProvider;
	}

	
	private String getLocalizedTreeIdentifier(Context context, TreeType treeType) {
		// The context is not used; the result is the tree identifier followed by the language,
		// e.g. identifier "X" with language "de" gives "Xde".
		return treeType.getIdentifier() + mApiSettings.getLanguage();
	}
	
	public synchronized CategoryItem getCategoryTree(Context context, TreeType treeType) {
		CatTree catTree = getCatTree(context, treeType, false);
		// Null when the tree could not be loaded or has no category; otherwise it is wrapped in a
		// new CategoryItem.
		return (catTree != null && catTree.getCategory() != null ? new CategoryItem(catTree) : null);
	}
	
	public synchronized CategoryItem getCategoryTree(Context context, TreeType treeType, boolean offline) {
		CatTree catTree = getCatTree(context, treeType, offline);
		return (catTree != null && catTree.getCategory() != null ? new CategoryItem(catTree) : null);
	}

	
	public synchronized CatTree getCatTree(Context context, TreeType treeType) {
		return getCatTree(context, treeType, false);
	}
		
	/**
	 * A cached tree is returned whatever the offline flag, so an offline call can get a tree that
	 * came from the web earlier. With offline set, the web provider is blocked by tag and only
	 * local providers are read; null options leave every read provider available. Parse and IO
	 * errors are printed and give null, as does any TreeType not listed.
	 */
	public synchronized CatTree getCatTree(Context context, TreeType treeType, boolean offline) {		
				
		try {
			ArrayedDataProviderOptions options = null;
			if (offline) {
				options = ArrayedDataProviderOptions.builder().blockedReadProviders(WebJsonProvider.PROVIDER_TAG).build();
			}
						
			switch (treeType) {
			case TOUR:
				if (mTourtree == null) {
					mTourtree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mTourtree;
				
			case HUT:
				if (mHutTree == null) {
					mHutTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mHutTree;
				
			case OFFER:
				if (mOfferTree == null) {
					mOfferTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mOfferTree;
				
			case POI:
				if (mPoitree == null) {
					mPoitree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mPoitree;
				
			case TOPTIP:		
				if (mToptiptree == null) {
					mToptiptree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mToptiptree;
	
			case SKIRESORT:
				if (mSkiresortTree == null) {
					mSkiresortTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mSkiresortTree;
				
			case CONDITION:
				if (mConditionTree == null) {
					mConditionTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mConditionTree;
				
			default:
				break;
			}
										
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (JsonSyntaxException jse) {
			jse.printStackTrace();
		}
		
		return null;			
	}
	
	/**
	 * Loads the tree from the web provider only and writes it through the write provider tagged
	 * "IFSProvider". The cached field is left as it was, so reloadTreeFromCache is needed to use
	 * the new tree. Returns true only when both load and store finished without an IOException or
	 * JsonSyntaxException.
	 */
	public boolean updateCatTree(Context context, TreeType treeType) {
		boolean result = false;
		 
		try {
			ArrayedDataProvider dataProvider = getDataProvider();
			AbstractDataProvider internetProvider = dataProvider.getReadProviderByTag(WebJsonProvider.PROVIDER_TAG);
			AbstractDataProvider storageProvider = dataProvider.getWriteProviderByTag("IFSProvider");
			                                              	
			// update the tree
			String identifier = getLocalizedTreeIdentifier(context, treeType);
			CatTree catTree = internetProvider.loadObject(identifier, CatTree.class);
			
			storageProvider.storeObject(identifier, catTree);
			result = true;
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (JsonSyntaxException jse) {
			jse.printStackTrace();
		}
		return result;			
	}
	
	public void reloadTreeFromCache(Context context, TreeType treeType) {
		try {
			
			// The web is blocked, so only a stored or bundled copy is read.
			ArrayedDataProviderOptions options = ArrayedDataProviderOptions.builder().blockedReadProviders(WebJsonProvider.PROVIDER_TAG).build();
			CatTree tree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);

			// The field is overwritten even when the load returned null; after an exception it
			// keeps its old value.
			switch (treeType) {
	
				case TOUR:			
					mTourtree = tree;
					break;			
				case HUT:		
					mHutTree = tree;			
					break;				
				case OFFER:
					mOfferTree = tree;
					break;				
				case POI:
					mPoitree = tree;
					break;								
				case TOPTIP:		
					mToptiptree = tree;
				    break;				
				case SKIRESORT:
					mSkiresortTree = tree;
					break;				
				case CONDITION:
					mConditionTree = tree;
					break;				
				default:
					break;
			}				
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (JsonSyntaxException jse) {
			jse.printStackTrace();
		}
	}
	
	private String getRegionTreeFilename(Context context) {
		// The name comes from a resource integer, e.g. 42 gives "regiontree-de-42"; the "de" part
		// does not follow the language setting.
		return "regiontree-de-" + Integer.toString(context.getResources().getInteger(R.integer.region_tree));
	}
		
	public void preLoadRegionTree(final Context context) {
		// Runs at minimum priority so it competes little with foreground work until getRegionTree
		// raises it.
		mRegionTreePreLoaderThread = new Thread(new Runnable(){

			public void run() {
				Log.e(getClass(), "Preloading regiontree");
				loadRegionTree(context);
			}
		});
		
		mRegionTreePreLoaderThread.setPriority(Thread.MIN_PRIORITY);
		mRegionTreePreLoaderThread.start();
	}
	
	private List<Region> loadRegionTree(Context context) {
		
		try {
			List<Region> regions = new ArrayList<Region>();
			// Only local providers are read; the web is blocked.
			getDataProvider().loadCollection(getRegionTreeFilename(context), Region.class, regions, ArrayedDataProviderOptions.builder().blockedReadProviders(WebJsonProvider.PROVIDER_TAG).build());
			
			// An empty result keeps whatever list was held before.
			if (regions.size() > 0) {
				mRegions = new ArrayList<Region>(regions);				
			}	

		} catch (IOException ioe) {
			mRegions = null;
			// Removes the file of that name from the app's private files, so the next load cannot
			// read it from there.
			context.deleteFile(getRegionTreeFilename(context));
			ioe.printStackTrace();
		}
		
		// Returns the shared field, not the local list, so an empty load returns the earlier list
		// or null.
		return mRegions;
	}
		
	public ArrayList<Region> getRegionTree(Context context) {
		
		// check if preloader is still loading
		if (mRegionTreePreLoaderThread != null && mRegionTreePreLoaderThread.isAlive()) {
			try {
				mRegionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				// Waits at most 5000 ms; if the thread is still running after that, mRegions may
				// still be null and a load runs on this thread below.
				mRegionTreePreLoaderThread.join(5000);
			} catch (InterruptedException ie) {
				// An interrupt discards any result and forces the load below.
				mRegions = null;
				ie.printStackTrace();
			}
		}
				
		// preloader might be aborted, so execute now
		if (mRegions == null) {
			loadRegionTree(context);
		}

		return mRegions;		
	}

	@Override
	public <T> void objectLoaded(String providerTag,
			String identifier, String resolvedIdentifier, T object) {
		Log.e(getClass(), "Loaded object "+identifier+" with "+providerTag);		
	}

	@Override
	public <T> void objectStored(String providerTag,
			String identifier, String resolvedIdentifier, T object) {
		Log.e(getClass(), "Stored object "+identifier+" with "+providerTag);
	}

	@Override
	public <T> void collectionLoaded(String providerTag,
			String identifier, String resolvedIdentifier, Collection<T> objects) {
		Log.e(getClass(), "Loaded collection "+identifier+" with "+providerTag);
		
	}

	@Override
	public <T> void collectionStored(String providerTag,
			String identifier, String resolvedIdentifier, Collection<T> objects) {
		Log.e(getClass(), "Stored collection "+identifier+" with "+providerTag);		
	}
}
