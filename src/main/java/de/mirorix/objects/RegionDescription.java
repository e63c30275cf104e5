/*
 * Holds a region's title and short text, and getDescription returns the short text.
 */
package de.mirorix.objects;

public class RegionDescription {

	private String title;
	private String shortText;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return shortText;
	}
	
}
