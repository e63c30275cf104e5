// Stand-in for the error type of the old Facebook Android SDK (com.facebook.android), which is not served here.
package com.facebook.android;

/**
 * An error answered by the sign-in service.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
