/*
 * Orders tours or POIs by one numeric field. Each factory sets an extractor for the field and
 * whether the order is descending. compare uses Double.compare, which ranks NaN above every number
 * and -0.0 below 0.0.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiValueComparator implements Comparator<TourOrPoi> {

	private boolean mSortDescending;
	private IValueExtractor mValueExtractor;
	
	/**
	 * Ascending is the default; only ranking and snow depth switch to descending.
	 */
	private TourOrPoiValueComparator() {
		mSortDescending = false;
	}
	
	public static TourOrPoiValueComparator createPriceComparator() {
		TourOrPoiValueComparator result = new TourOrPoiValueComparator();
		
		result.mValueExtractor = new IValueExtractor() {
			
			@Override
			public double getValue(TourOrPoi object) {
				return object.getPrice();
			}
		};
		
		return result;
	}
	
	public static TourOrPoiValueComparator createTimeComparator() {
		TourOrPoiValueComparator result = new TourOrPoiValueComparator();
		
		result.mValueExtractor = new IValueExtractor() {
			
			@Override
			public double getValue(TourOrPoi object) {
				// A time of zero or less becomes NaN, so in ascending order it sorts after every
				// real time. For example, 0 versus 90 gives NaN versus 90, which places the 90
				// first.
				return object.getTime() > 0 ? object.getTime() : Double.NaN;
			}
		};
		
		return result;
	}
	
	public static TourOrPoiValueComparator createRankingComparator() {
		TourOrPoiValueComparator result = new TourOrPoiValueComparator();
		
		// Descending order puts a ranking of 4.5 before 3.0.
		result.mSortDescending = true;
		
		result.mValueExtractor = new IValueExtractor() {
			
			@Override
			public double getValue(TourOrPoi object) {
				return object.getRanking();
			}
		};
		
		return result;
	}
	
	public static TourOrPoiValueComparator createLengthComparator() {
		TourOrPoiValueComparator result = new TourOrPoiValueComparator();
		
		result.mValueExtractor = new IValueExtractor() {
			
			@Override
			public double getValue(TourOrPoi object) {
				return object.getLength();
			}
		};
		
		return result;
	}
	
	public static TourOrPoiValueComparator createDifficultyComparator() {
		TourOrPoiValueComparator result = new TourOrPoiValueComparator();
		
		result.mValueExtractor = new IValueExtractor() {
			
			@Override
			public double getValue(TourOrPoi object) {
				return object.getDifficulty();
			}
		};
		
		return result;
	}
	
	public static TourOrPoiValueComparator createDepthOfSnowComparator() {
		TourOrPoiValueComparator result = new TourOrPoiValueComparator();
		
		result.mSortDescending = true;
		
		result.mValueExtractor = new IValueExtractor() {
			
			@Override
			public double getValue(TourOrPoi object) {
				// A missing resort or snow record counts as depth 0, so it sorts after any
				// positive depth.
				return object.getSkiresort() != null && object.getSkiresort().getSnow() != null ? 
						object.getSkiresort().getSnow().getSnowfallTotalTop() : 0;
			}

		};
		
		return result;
	}
	
	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		
		int result = 0;
		
		double d1 = mValueExtractor.getValue(object1);
		double d2 = mValueExtractor.getValue(object2);
		
		if(mSortDescending){
			// Swapping the arguments reverses the order, which also means a NaN value would sort
			// first here.
			result = Double.compare(d2, d1);
		} else {
			result = Double.compare(d1, d2);
		}
	
		return result;
	}

	private interface IValueExtractor {
		double getValue(TourOrPoi object);
	}
}
