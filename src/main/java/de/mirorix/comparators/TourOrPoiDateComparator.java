/*
 * Orders tours or POIs newest first by a date string. Each factory picks which string to read,
 * then compare parses it with a fixed timestamp pattern. Items with a missing or unparseable date
 * go after all dated ones.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TourOrPoiDateComparator implements Comparator<TourOrPoi> {

	private IDateExtractor mDateExtractor;
	
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN);
	
	/**
	 * Construction goes only through the factories, which set mDateExtractor; compare cannot run
	 * without it.
	 */
	private TourOrPoiDateComparator() { }
	
	public static TourOrPoiDateComparator createDayOfInspectionComparator() {
		TourOrPoiDateComparator result = new TourOrPoiDateComparator();
		result.mDateExtractor = new IDateExtractor() {
			
			@Override
			public String getDate(TourOrPoi object) {
				return object.getDayOfInspection();
			}
		};
		
		return result;
	}
	
	public static TourOrPoiDateComparator createLastSnowFallComparator() {
		TourOrPoiDateComparator result = new TourOrPoiDateComparator();
		result.mDateExtractor = new IDateExtractor() {
			
			@Override
			public String getDate(TourOrPoi object) {
				// Gives null when the ski resort or its snow data is missing, and compare treats
				// that as having no date.
				return object.getSkiresort() != null && object.getSkiresort().getSnow() != null ? 
						object.getSkiresort().getSnow().getLastSnowfall() : null;
			}
		};
		
		return result;
	}
	
	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int result;
		
		String s1 = mDateExtractor.getDate(object1);
		Date d1 = null;
		// If parsing fails, the stack trace is printed and the date stays null, so the item is
		// treated as undated.
		if(s1 != null)
			try {
				d1 = mFormat.parse(s1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		
		String s2 = mDateExtractor.getDate(object2);
		Date d2 = null;
		if(s2 != null)
			try {
				d2 = mFormat.parse(s2);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
		// The arguments are reversed, so the later date sorts first.
		if(d2 != null && d1 != null){
			result = d2.compareTo(d1);
		} else if (d1 != null) {
			result = -1;
		} else if (d2 != null) {
			result = 1;
		} else {
			result = 0;
		}
		
		return result;
	}

	private interface IDateExtractor {
		String getDate(TourOrPoi object);
	}

}
