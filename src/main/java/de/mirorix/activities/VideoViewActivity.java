/*
 * Plays the video at the path or URI passed under VIDEO_URI, with standard media controls and the
 * action bar hidden; with no extra, nothing is loaded and the screen stays empty.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class VideoViewActivity extends SherlockActivity {
	public static final String VIDEO_URI = "VIDEO_URI";
	private VideoView mVideoView;
	private String path;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.videoview_activity);
		mVideoView = (VideoView) findViewById(R.id.videoview);

		path = this.getIntent().getStringExtra(VIDEO_URI);
		if (path != null) {
			mVideoView.setVideoPath(path);
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.requestFocus();
			mVideoView.start();
		}
		getSupportActionBar().hide();
	}
}
