/*
 * Read-only holder for an object's audio and video lists. It has no setters, and the getters
 * return the field lists themselves, so callers must check each for null.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Audio and video files of an object; either list is null when the object has none.
 */
public class Media {

	public static class MediaElement {
		private String url;

		public String getUrl() {
			return url;
		}
	}

	private ArrayList<MediaElement> audio;
	private ArrayList<MediaElement> video;

	public ArrayList<MediaElement> getAudio() {
		return audio;
	}

	public ArrayList<MediaElement> getVideo() {
		return video;
	}
}
