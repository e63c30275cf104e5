// Stand-in for the map library's CameraPosition, written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * Where the map camera looks: the target at the screen centre, the zoom level, the tilt from the
 * vertical and the bearing in degrees clockwise from north (kept within 0..360).
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		// The library throws for a null target or a tilt outside 0..90; this stub keeps any target
		// and tilt as given.
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = (bearing % 360 + 360) % 360;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private LatLng mTarget;
		private float mZoom;
		private float mTilt;
		private float mBearing;

		private Builder() {
		}

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			mTilt = tilt;
			return this;
		}

		public Builder bearing(float bearing) {
			mBearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
		}
	}
}
