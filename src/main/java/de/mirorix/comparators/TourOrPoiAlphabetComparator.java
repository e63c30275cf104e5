/*
 * Sorts tours or POIs by trimmed title with a German collator at secondary strength, so case is
 * ignored.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class TourOrPoiAlphabetComparator implements Comparator<TourOrPoi> {

	private Collator mCollator;
	
	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		
		int result;
		String title1 = object1.getTitle();
		String title2 = object2.getTitle();
		
		// A null title sorts after any non-null title, and two null titles tie.
		if(title1 == null && title2 == null)	result = 0; 
		else if(title1 != null) {
			if(title2 == null)	result = -1;
			else {
				title1 = title1.trim();
				title2 = title2.trim();
				
				if(mCollator == null){
					mCollator = Collator.getInstance(Locale.GERMAN);
					mCollator.setStrength(Collator.SECONDARY);
				}
				
				result = mCollator.compare(title1, title2);
			}
		} else result = 1;
		
		return result;
	}

}
