/*
 * Stores a latitude/longitude pair with a display name. It is built from a RoutingAddress, sent
 * through a Parcel, and turned back into a RoutingAddress marked for update.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.objects.RoutingAddress;

import java.util.Locale;

public class MapLocation implements Parcelable {

    public static final String BUNDLE_KEY = "mapLocation";
    private double mLatitude;
    private double mLongitude;
    private String mFriendlyName;

    public MapLocation(RoutingAddress address) {
        this.mLatitude = address.getLatitude();
        this.mLongitude = address.getLongitude();
        // Falls back to "lat,lng" when the feature name is null or empty; for example, 52.5 and
        // 13.4 give "52.5,13.4".
        this.mFriendlyName = address.getFeatureName() != null && !address.getFeatureName().equals("") ? address.getFeatureName() : mLatitude + "," + mLongitude;
    }

    private MapLocation(Parcel in) {
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mFriendlyName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mFriendlyName);
    }

    public static final Creator<MapLocation> CREATOR = new Creator<MapLocation>() {
        public MapLocation createFromParcel(Parcel in) {
            return new MapLocation(in);
        }

        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };

    /**
     * Both ranges are inclusive, latitude in [-90, 90] and longitude in [-180, 180], so 90.0
     * passes and 90.1 fails.
     */
    public boolean isValid() {
        if (mLatitude < -90 || mLatitude > 90) {
            return false;
        }
        if (mLongitude < -180 || mLongitude > 180) {
            return false;
        }
        return true;
    }

    /**
     * Longitude comes first here, the reverse of the friendly-name fallback: 52.5 and 13.4 give
     * "13.4,52.5".
     */
    public String getGeometry() {
        return mLongitude + "," + mLatitude;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * Only the coordinates are copied: the friendly name is dropped, and the needs-update flag is
     * set on the new address.
     */
    public RoutingAddress getRoutingAddress() {
        RoutingAddress address = new RoutingAddress(Locale.getDefault());
        address.setLatitude(mLatitude);
        address.setLongitude(mLongitude);
        address.setNeedsUpdate(true);
        return address;
    }
}
