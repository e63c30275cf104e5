/*
 * Sorts regions by descending level, so a level-3 region comes before a level-1 region and equal
 * levels tie.
 */
package de.mirorix.comparators;

import de.mirorix.objects.Region;

import java.util.Comparator;

public class RegionLevelComparator implements Comparator<Region> {

	@Override
	public int compare(Region object1, Region object2) {

		return object1.getLevel() > object2.getLevel() ? -1 : object1.getLevel() < object2.getLevel() ? 1 : 0;		
	}
		
}
