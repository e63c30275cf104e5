/*
 * Tag and text pair, set once in the constructor and only read afterwards; neither value is
 * checked for null.
 */
package de.mirorix.objects;

/**
 * A tagged property of an object; the tag identifies it, the text is shown or, for some tags,
 * holds a value such as "true" or a number.
 */
public class Property {

	private String tag;
	private String text;

	public Property(String tag, String text) {
		this.tag = tag;
		this.text = text;
	}

	public String getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}
}
