/*
 * Parcelable crossing point holding a degree value and x, y and z coordinates. x is read as
 * longitude, y as latitude and z as altitude. Its only constructor reads a Parcel, and CREATOR
 * calls it.
 */
package de.mirorix.routeguidance;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Crossing implements Parcelable {

    private int degree;
    private double x, y, z;

    /**
     * Reads the fields in the same order writeToParcel writes them. Changing one order without the
     * other corrupts every field.
     */
    private Crossing(Parcel in) {
        this.degree = in.readInt();
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.z = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.degree);
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.z);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDegree() {
        return this.degree;
    }

    public double getAltitude() {
        return this.z;
    }

    /**
     * LatLng takes latitude first, hence y before x.
     */
    public LatLng getLatLng() {
        return new LatLng(this.y, this.x);
    }

    public Location getLocation() {
        Location loc = new Location("CROSSING");
        loc.setLatitude(this.y);
        loc.setLongitude(this.x);
        return loc;
    }

    public static final Parcelable.Creator<Crossing> CREATOR = new Parcelable.Creator<Crossing>() {

        @Override
        public Crossing createFromParcel(Parcel in) {
            return new Crossing(in);
        }

        @Override
        public Crossing[] newArray(int size) {
            return new Crossing[size];
        }
    };
}
