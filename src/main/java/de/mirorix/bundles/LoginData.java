/*
 * Holds the login form's user, password and keep flag and moves them between components as a
 * Parcel; the private constructor reads the fields back in the order that writeToParcel wrote
 * them. isLoginReady and autoLogin decide from the current field values only.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Community login form data: user (e-mail), password and whether both are kept for the next
 * start. Keeping is on by default, so stored credentials lead to an automatic login.
 */
public class LoginData implements Parcelable {

    private String mUser;
    private String mPassword;
    private boolean mKeepData;

    public LoginData() {
        mUser = "";
        mPassword = "";
        mKeepData = true;
    }

    /**
     * Read order must match writeToParcel: user, password, keep flag.
     */
    private LoginData(Parcel in) {
        mUser = in.readString();
        mPassword = in.readString();
        // The flag travels as an int, 1 or 0, because it is written with writeInt; any non-zero
        // value reads back as true.
        mKeepData = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUser);
        dest.writeString(mPassword);
        dest.writeInt(mKeepData ? 1 : 0);
    }

    /**
     * The platform rebuilds instances from a Parcel through this field, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        public LoginData createFromParcel(Parcel in) {
            return new LoginData(in);
        }

        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean getKeepData() {
        return mKeepData;
    }

    public void setRememberData(boolean keepData) {
        mKeepData = keepData;
    }

    /**
     * True when both user and password are filled in.
     */
    public boolean isLoginReady() {
        // Null and empty both count as missing, so a form read from a Parcel that held null
        // strings is never ready.
        return mUser != null && mUser.length() > 0 && mPassword != null && mPassword.length() > 0;
    }

    /**
     * An automatic login needs complete credentials that the user chose to keep.
     */
    public boolean autoLogin() {
        return mKeepData && isLoginReady();
    }
}
