/*
 * Compares trimmed strings with a German collator at secondary strength, so case is ignored while
 * accents still count. Null input throws on trim.
 */
package de.mirorix.comparators;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class StringAlphabetComparator implements Comparator<String> {

	private Collator mCollator;
	
	@Override
	public int compare(String object1, String object2) {
		
		String title1 = object1.trim();
		String title2 = object2.trim();
		
		// The collator is created on the first comparison and reused afterwards.
		if(mCollator == null){
			mCollator = Collator.getInstance(Locale.GERMAN);
			mCollator.setStrength(Collator.SECONDARY);
		}
		
		return mCollator.compare(title1, title2);
	}

}
