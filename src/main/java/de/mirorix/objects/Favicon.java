/*
 * Read-only holder with a single private field and its getter.
 */
package de.mirorix.objects;

/**
 * Holds only the image id of a source's favicon.
 */
public class Favicon {

	private String id;

	public String getId() {
		return id;
	}
}
