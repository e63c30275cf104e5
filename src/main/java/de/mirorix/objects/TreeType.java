/*
 * Lists the category trees the web service offers, each with an identifier prefix ending in
 * "tree-full-" and a request path that defaults to /category/tree/<lowercased name>/pruned unless
 * one is given.
 */
package de.mirorix.objects;

import java.util.Locale;

/**
 * Available trees which can be retrieved via webservice.
 */
public enum TreeType {
	TOUR("tour"), POI("poi"), TOPTIP("toptip", "/toptipps"), SKIRESORT("skiresorts"), HUT("huts"), CONDITION(
			"condition"), OFFER("offers");

	private String mIdentifier;
	private String mTreePath;

    TreeType(String identifier) {
		mIdentifier = identifier.concat("tree-full-");
		mTreePath = "/category/tree/".concat(name().toLowerCase(Locale.GERMANY)).concat("/pruned");
	}

    TreeType(String identifier, String treePath) {
		mIdentifier = identifier.concat("tree-full-");
		mTreePath = treePath;
	}

	public static TreeType getByIdentifier(String identifier) {
		// Both lookups match by prefix in declaration order, so the first fitting constant wins;
		// getByName uppercases first, so "tour1" yields TOUR.
		if (identifier != null) for (TreeType t : values())
			if (identifier.startsWith(t.mIdentifier)) return t;
		return null;
	}

	public static TreeType getByName(String name) {
		if (name != null) {
			name = name.toUpperCase(Locale.US);
			for (TreeType t : values())
				if (name.startsWith(t.name())) return t;
		}
		return null;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public String getTreePath() {
		return mTreePath;
	}
}
