/*
 * Holds an image path, a title and an optional cached drawable. Only the path and title cross a
 * Parcel, and getDrawable rebuilds the drawable from the path when it is missing.
 */
package de.mirorix.bundles;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.utils.ImageUtils;

public class ImageWithTitle implements Parcelable {

    public static final String BUNDLE_LIST_KEY = "imageslist";

    public static final Parcelable.Creator<ImageWithTitle> CREATOR = new Parcelable.Creator<ImageWithTitle>() {
        public ImageWithTitle createFromParcel(Parcel in) {
            return new ImageWithTitle(in);
        }

        public ImageWithTitle[] newArray(int size) {
            return new ImageWithTitle[size];
        }
    };
    String mPath;
    String mTitle;
    BitmapDrawable mDrawable;

    public ImageWithTitle(String path, BitmapDrawable drawable) {
        this.mPath = path;
            this.mDrawable = drawable;
        // The title starts as an empty string rather than null.
        this.mTitle = "";
    }

    /**
     * No drawable is read here, so an unparcelled instance has a null drawable until getDrawable
     * loads it.
     */
    private ImageWithTitle(Parcel in) {
        mPath = in.readString();
        mTitle = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeString(mTitle);
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDrawable(BitmapDrawable bitmapDrawable) {
        this.mDrawable = bitmapDrawable;
    }

    /**
     * Loads once: the path is parsed as a Uri, and the result of ImageUtils.getPicture is kept in
     * mDrawable for later calls.
     */
    public BitmapDrawable getDrawable() {
        if (mDrawable == null) {
            Uri uri = Uri.parse(mPath);
            if (uri != null) {
                mDrawable = ImageUtils.getPicture(uri);
            }
        }
        return mDrawable;
    }

    /**
     * Encodes from the stored path, not from the cached drawable.
     */
    public String getBase64EncodedImage() {
        return ImageUtils.getBase64EncodedJpegString(mPath); //TODO mag nicht immer JPG sein
    }

    public String getPath() {
        return mPath;
    }

    public String getTitle() {
        return mTitle;
    }
}
