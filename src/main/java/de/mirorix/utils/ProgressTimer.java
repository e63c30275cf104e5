/*
 * A Timer that records whether cancel was called, so callers can ask isCancelled afterwards.
 */
package de.mirorix.utils;

import java.util.Timer;

public class ProgressTimer extends Timer{
	private boolean mCancelled = false;
	
	public boolean isCancelled() {
		return mCancelled;
	}

	@Override
	public void cancel() {
		super.cancel();
		
		mCancelled = true;
	}
}
