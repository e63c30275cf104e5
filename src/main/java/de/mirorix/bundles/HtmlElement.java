/*
 * Pairs a string key with an element type, and carries both through a Parcel as two strings. The
 * type's JavaScript name, "checked" or "value", says which property holds the element's state.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

public class HtmlElement implements Parcelable {

    public static final String BUNDLE_LIST_KEY = "htmlElementsList";

    /**
     * Each constant holds the name of the DOM property that holds the element's state: checked for
     * booleans, value for text.
     */
    public static enum ElementType {
        BOOL("checked"),
        STRING("value");

        private String mJavascriptIdentifier;

        private ElementType(String javascriptIdentifier) {
            mJavascriptIdentifier = javascriptIdentifier;
        }

        public String getJavascriptIdentifier() {
            return mJavascriptIdentifier;
        }
    }

    private String mKey;
    private HtmlElement.ElementType mType;

    public HtmlElement(String key, HtmlElement.ElementType type) {
        mKey = key;
        mType = type;
    }

    /**
     * Reads fields in the order writeToParcel writes them. The type comes back through valueOf, so
     * the written name must match a constant.
     */
    private HtmlElement(Parcel in) {
        mKey = in.readString();
        mType = HtmlElement.ElementType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HtmlElement> CREATOR = new Parcelable.Creator<HtmlElement>() {
        public HtmlElement createFromParcel(Parcel in) {
            return new HtmlElement(in);
        }

        public HtmlElement[] newArray(int size) {
            return new HtmlElement[size];
        }
    };

    public String getKey() {
        return mKey;
    }

    public HtmlElement.ElementType getType() {
        return mType;
    }
}
