/*
 * Orders named items through one shared StringAlphabetComparator, so names sort with the same
 * trimmed German collation as plain strings.
 */
package de.mirorix.comparators;

import java.util.Comparator;

/**
 * 
 * This Comparator compares the <code>getName()</code> method of
 * <code>INamedItem</code>.
 */
public class AlphabetComparator implements Comparator<AlphabetComparator.INamedItem> {

	private final static StringAlphabetComparator stringComparator = new StringAlphabetComparator();
	
	public interface INamedItem {
		String getName();
	}
	
	
	@Override
	public int compare(INamedItem object1, INamedItem object2) {
		
		return stringComparator.compare(object1.getName(), object2.getName());
	}

}
