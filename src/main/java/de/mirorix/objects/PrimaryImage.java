/*
 * Holds only the id of an item's primary image.
 */
package de.mirorix.objects;

public class PrimaryImage {

	private String id;

	public String getId() {
		return id;
	}

}
