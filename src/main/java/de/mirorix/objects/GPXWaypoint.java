/*
 * Plain data holder for one waypoint: an id, a title, a position as latitude and longitude
 * doubles, an altitude in whole metres and a list checkbox state. Every field has a plain getter
 * and setter that accepts any value without checks.
 */
package de.mirorix.objects;

/**
 * A waypoint of a recorded or imported track. The altitude is in whole metres; Integer.MAX_VALUE,
 * the value until one is set, means unknown.
 */
public class GPXWaypoint {

	private String id;
	private String title;
	private double latitude;
	private double longitude;
	/**
	 * Compare against Integer.MAX_VALUE before using the altitude; setAltitude accepts any value,
	 * including Integer.MAX_VALUE to mark it unknown again.
	 */
	private int altitude = Integer.MAX_VALUE;

	/**
	 * List selection state only; not stored with the track.
	 */
	private transient boolean checkedInListView = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}
}
