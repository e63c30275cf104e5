/*
 * Read-only holder with getters only and no constructor taking values, so every field stays null
 * unless it is filled from outside this class.
 */
package de.mirorix.objects;

/**
 * The content source named in an object's meta data: its id, name, web address, favicon and logo.
 */
public class Source {

	private String id;
	private String name;
	private String url;
	private Favicon favicon;
	private Logo logo;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public Favicon getFavicon() {
		return favicon;
	}

	public Logo getLogo() {
		return logo;
	}
}
