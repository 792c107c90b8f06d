/*
 * Parcelable pair of int values for a slide menu entry: one for its icon and one for its name.
 * They are set through the two-argument constructor or the setters.
 */
package com.torvarel.kisskiss.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SlideMenuItem implements Parcelable {
    private int resourceIcon;

    public int getResourceIcon() {
        return resourceIcon;
    }

    public void setResourceIcon(int resourceIcon) {
        this.resourceIcon = resourceIcon;
    }

    public int getResourceName() {
        return resourceName;
    }

    public void setResourceName(int resourceName) {
        this.resourceName = resourceName;
    }

    private int resourceName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The icon is written first and the name second. The Parcel constructor must read them in
        // that order, or the two values swap.
        dest.writeInt(this.resourceIcon);
        dest.writeInt(this.resourceName);
    }

    public SlideMenuItem() {
    }

    /**
     * The argument order is icon, then name, the same order as in the Parcel.
     */
    public SlideMenuItem(int resourceIcon, int resourceName){
        this.resourceIcon = resourceIcon;
        this.resourceName = resourceName;
    }

    protected SlideMenuItem(Parcel in) {
        // Mirrors writeToParcel: the icon is read first, then the name.
        this.resourceIcon = in.readInt();
        this.resourceName = in.readInt();
    }

    public static final Creator<SlideMenuItem> CREATOR = new Creator<SlideMenuItem>() {
        public SlideMenuItem createFromParcel(Parcel source) {
            return new SlideMenuItem(source);
        }

        public SlideMenuItem[] newArray(int size) {
            return new SlideMenuItem[size];
        }
    };
}
