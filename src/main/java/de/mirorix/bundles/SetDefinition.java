/*
 * Describes a set by title, tree type and two lists of string ids. The lists are filled from
 * comma-separated strings, and the whole set is carried through a Parcel in a fixed field order.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.List;

public class SetDefinition implements Parcelable {

    public static final String BUNDLE_KEY = "objectSetDefinition";
    private String mTitle;
    private TreeType mTreeType;
    private List<String> mCategoryList;
    private List<String> mObjectList;

    public SetDefinition(String title, TreeType treeType) {
        this.mTitle = title;
        this.mTreeType = treeType;
        this.mCategoryList = new ArrayList<String>();
        this.mObjectList = new ArrayList<String>();
    }

    /**
     * Field order must mirror writeToParcel: title, tree type name, categories, objects. The lists
     * are created first because readStringList fills an existing list.
     */
    private SetDefinition(Parcel in) {
        this.mTitle = in.readString();
        this.mTreeType = TreeType.valueOf(in.readString());
        this.mCategoryList = new ArrayList<String>();
        in.readStringList(mCategoryList);
        this.mObjectList = new ArrayList<String>();
        in.readStringList(mObjectList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mTreeType.name());
        dest.writeStringList(mCategoryList);
        dest.writeStringList(mObjectList);
    }

    public static final Parcelable.Creator<SetDefinition> CREATOR = new Parcelable.Creator<SetDefinition>() {
        public SetDefinition createFromParcel(Parcel in) {
            return new SetDefinition(in);
        }

        public SetDefinition[] newArray(int size) {
            return new SetDefinition[size];
        }
    };

    public String getTitle() {
        // Returns an empty string in place of a null title.
        return mTitle != null ? mTitle : "";
    }

    public TreeType getTreeType() {
        return mTreeType;
    }

    public boolean hasCategory() {
        // False for an empty list as well as for a null one.
        return (mCategoryList != null && mCategoryList.size() > 0);
    }

    public List<String> getCategoryIds() {
        return mCategoryList;
    }

    public boolean hasObjectList() {
        return (mObjectList != null && mObjectList.size() > 0);
    }

    public List<String> getObjectList() {
        return mObjectList;
    }

    /**
     * Appends to any ids already present rather than replacing them; setObjectIds does the same
     * for objects.
     */
    public void setCategoryIds(String categoryIdList) {
        fillList(categoryIdList, mCategoryList);
    }

    public void setObjectIds(String objectIdList) {
        fillList(objectIdList, mObjectList);
    }

    /**
     * Null or blank input adds nothing. Parts are added untrimmed, and String.split drops trailing
     * empty parts, so "a, b," adds "a" and " b". Inner empty parts stay, so "a,,b" adds "a", ""
     * and "b".
     */
    private static void fillList(String source, List<String> target) {
        if (source != null && !source.trim().equals("")) {
            String[] ids = source.split(",");
            for (String categoryId : ids) {
                target.add(categoryId);
            }
        }
    }
}
