/*
 * Wraps a list of Property entries. The getter returns the stored list itself, which may be null.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Properties {

	private ArrayList<Property> property;

	public ArrayList<Property> getProperty() {
		return property;
	}
}
