/*
 * Runs a background loop that copies the player's current position to the view's seek bar while
 * the player is playing, sleeping one second after each update. pauseMe makes the loop wait on
 * this object until resumeMe or stopMe notifies it; stopMe ends the loop.
 */
package de.mirorix.utils;

import android.media.MediaPlayer;

import de.mirorix.views.MediaPlayerView;

public class MediaPlayerThread extends Thread {

	private MediaPlayer mMediaPlayer;
	private MediaPlayerView mMediaPlayerView;
	private boolean mPaused = false;
	private boolean mRunning = false;
	
	public MediaPlayerThread(MediaPlayer mediaPlayer,
			MediaPlayerView mediaPlayerView) {
		mMediaPlayer = mediaPlayer;
		mMediaPlayerView = mediaPlayerView;
	}
	
	public void start() {
		mRunning = true;
		super.start();
	}
	
	public synchronized void stopMe() {
		mRunning = false;
		mPaused = false;
		notifyAll();
	}
	
	public void pauseMe() {
		mPaused = true;
	}
	
	public synchronized void resumeMe() {
		 mPaused = false;
		 notifyAll();
	}
	
	public void run() {
		int current = 0;
		while (true) {
			try {
				synchronized (this) {
					while (mPaused)
						wait();
					// Checked inside the same lock after waking, so a stopMe during a pause ends
					// the thread instead of resuming it.
					if (mRunning == false)
						break;
				}

				if (mMediaPlayer != null
						&& current <= mMediaPlayer.getDuration()
						&& mMediaPlayer.isPlaying()) {
					
					current = mMediaPlayer.getCurrentPosition();
					mMediaPlayerView.getSeekBar().setProgress(current);
					
					sleep(1000);
				}
			} catch (InterruptedException e) {
				// nothing to do
				break;
			} catch (Exception e) {
				// Any other exception, such as an IllegalStateException from the player, also ends
				// the loop.
				break;
			}
		}
	}

}
