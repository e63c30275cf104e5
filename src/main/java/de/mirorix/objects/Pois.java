/*
 * Holds a list of POI references, each an id plus a link-suggested flag. The list starts empty
 * rather than null.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Pois {

	public class Poi {
		String id;
		boolean linkSuggested;

		public String getId() {
			return id;
		}

		public boolean isLinkSuggested() {
			return linkSuggested;
		}
	}

	ArrayList<Poi> poi = new ArrayList<Poi>();

	public ArrayList<Poi> getPoi() {
		return poi;
	}

}
