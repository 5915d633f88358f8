/*
 * Holds an artwork's name and category and builds both asset paths from them. It is parcelled as
 * those two strings in a fixed order, name then category, and the parcel constructor reads them
 * back in that same order.
 */
package com.melrero.android.collavo.ui.artwork;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One intro artwork from the assets: its icon under aw_icon/<category>/<name> and its full image
 * under aw_image/<category>/<name>. It travels in intents and fragment arguments.
 */
public class Artwork implements Parcelable {

    String name;
    String category;

    public Artwork() {
    }

    /**
     * Reads in the order writeToParcel writes; changing one side without the other would swap name
     * and category.
     */
    protected Artwork(Parcel in) {
        name = in.readString();
        category = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getIconPath() {
        // String concatenation turns a null category or name into the text "null" inside the path.
        return "aw_icon/" + category + "/" + name;
    }

    public String getImagePath() {
        return "aw_image/" + category + "/" + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the parcel constructor.
        dest.writeString(name);
        dest.writeString(category);
    }

    public static final Creator<Artwork> CREATOR = new Creator<Artwork>() {
        @Override
        public Artwork createFromParcel(Parcel in) {
            return new Artwork(in);
        }

        @Override
        public Artwork[] newArray(int size) {
            return new Artwork[size];
        }
    };
}
