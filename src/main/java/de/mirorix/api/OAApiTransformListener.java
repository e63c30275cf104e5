/*
 * Preloads tour and POI details for every top-tip tree the web provider delivers. Each entry of
 * the tree's request map is a key with a list of ids; the ids are turned into one or more request
 * strings, each fetched from the web read provider as a "details-" collection of TourOrPoi. The
 * results for one key are gathered and written through the composite provider under
 * "oids-<language>-<key>". An IOException stops work on that key only, and the loop goes on with
 * the next key.
 */
package de.mirorix.api;

import android.content.Context;

import de.mirorix.application.AppProperties;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTopTipTree;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OAApiTransformListener implements ITransformListener {

	private Context mContext;
	
	public OAApiTransformListener(Context context) {
		mContext = context;
	}
	
	@Override
	public void onObjectTransformed(ITransformableObject<?> transformable, Object transformed) {
		
		Log.e(getClass(), "onObjectTransformed()");
		
		if (transformable instanceof WebTopTipTree) {
			Log.e(getClass(), "onObjectTransformed() -  webtoptiptree");
			OAApiV2 api = OAApiV2.instance(mContext);
			
			WebTopTipTree webTree = (WebTopTipTree) transformable;

			Map<String, List<String>> preLoadTourMap = webTree.getRequestMap();

			for (Map.Entry<String, List<String>> entry : preLoadTourMap.entrySet()) {
				
				try {
					
					List<TourOrPoi> preLoadTours = new ArrayList<TourOrPoi>();			
					// Each string returned here is appended to "details-", which
					// WebJsonProvider.resolveIdentifier turns into an /oois/ request with verbose
					// display.
					String[] kids = WebUtils.requestifyIdCollection(entry.getValue());
					
					for (int i = 0; i < kids.length; i++) {
						// A fresh container per request; its contents are then appended to the
						// list for the whole key.
						List<TourOrPoi> targetContainer = new ArrayList<TourOrPoi>();
						// Goes straight to the web provider by tag, so cached local copies are not
						// consulted; arrayWrapUp(true) lets the serializer read on past a field
						// name that follows an array.
						api.getDataProvider().getReadProviderByTag(WebJsonProvider.PROVIDER_TAG)
							 .loadCollection("details-".concat(kids[i]), 
									 TourOrPoi.class, 
									 targetContainer, 
									 DataProviderOptions.builder().arrayWrapUp(true).build());
						preLoadTours.addAll(targetContainer);
					}
					
					// Nothing is written for a key whose requests returned no objects.
					if (preLoadTours.size() > 0) {
						api.getDataProvider().storeCollection("oids-".concat(AppProperties.getApiSettings().getLanguage()).concat("-").concat(entry.getKey()), preLoadTours);
					}
					
				} catch (IOException ioe) {
					// Objects already fetched for this key are dropped along with the failed
					// request.
					ioe.printStackTrace();
				}				
			}								
		}
	}
}
