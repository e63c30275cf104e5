// Stand-in for the dialog error type of the old Facebook Android SDK (com.facebook.android), which is not served here.
package com.facebook.android;

/**
 * An error of the sign-in dialog itself, e.g. a page that could not be loaded.
 */
public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
