/*
 * Holds one photo's URLs in several sizes, as parsed by Jackson from JSON, and picks the best
 * available one for display. getLargestPhoto checks the size fields from the largest to the
 * smallest, so callers get a single URL without testing each field. The Parcelable methods copy
 * all seven string fields in a fixed order that writing and reading must share.
 */
package com.torvarel.kisskiss.models.Odnoklassniki;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OkPhotoModel implements Parcelable {

    /**
     * Jackson fills these through their setters, so JSON keys must match the field names, and a
     * key absent from the JSON leaves its field null.
     */
    String type;
    String pic180min;
    String pic240min;
    String pic320min;
    String pic640x480;
    String pic160x120;
    String pic176x176;


    public String getPic160x120() {
        return pic160x120;
    }

    public void setPic160x120(String pic160x120) {
        this.pic160x120 = pic160x120;
    }

    public String getPic176x176() {
        return pic176x176;
    }

    public void setPic176x176(String pic176x176) {
        this.pic176x176 = pic176x176;
    }

    public String getPic180min() {
        return pic180min;
    }

    public void setPic180min(String pic180min) {
        this.pic180min = pic180min;
    }

    public String getPic240min() {
        return pic240min;
    }

    public void setPic240min(String pic240min) {
        this.pic240min = pic240min;
    }

    public String getPic320min() {
        return pic320min;
    }

    public void setPic320min(String pic320min) {
        this.pic320min = pic320min;
    }

    public String getPic640x480() {
        return pic640x480;
    }

    public void setPic640x480(String pic640x480) {
        this.pic640x480 = pic640x480;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the first non-empty URL in the order 640x480, 320min, 240min, 180min, 176x176,
     * 160x120. TextUtils.isEmpty treats null and an empty string alike, so a blank field is
     * skipped rather than returned. For example, with only pic240min and pic160x120 set, the
     * result is pic240min. When every field is null or empty the result is null, so callers must
     * handle that case.
     */
    public String getLargestPhoto() {

        if (!TextUtils.isEmpty(pic640x480)) {
            return pic640x480;
        } else if (!TextUtils.isEmpty(pic320min)) {
            return pic320min;
        } else if (!TextUtils.isEmpty(pic240min)) {
            return pic240min;
        } else if (!TextUtils.isEmpty(pic180min)) {
            return pic180min;
        } else if (!TextUtils.isEmpty(pic176x176)) {
            return pic176x176;
        } else if (!TextUtils.isEmpty(pic160x120)) {
            return pic160x120;
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field,
     * because all seven values are strings and a mismatch would swap URLs without any error.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.pic180min);
        dest.writeString(this.pic240min);
        dest.writeString(this.pic320min);
        dest.writeString(this.pic640x480);
        dest.writeString(this.pic160x120);
        dest.writeString(this.pic176x176);
    }

    public OkPhotoModel() {
    }

    protected OkPhotoModel(Parcel in) {
        this.type = in.readString();
        this.pic180min = in.readString();
        this.pic240min = in.readString();
        this.pic320min = in.readString();
        this.pic640x480 = in.readString();
        this.pic160x120 = in.readString();
        this.pic176x176 = in.readString();
    }

    public static final Parcelable.Creator<OkPhotoModel> CREATOR = new Parcelable.Creator<OkPhotoModel>() {
        @Override
        public OkPhotoModel createFromParcel(Parcel source) {
            return new OkPhotoModel(source);
        }

        @Override
        public OkPhotoModel[] newArray(int size) {
            return new OkPhotoModel[size];
        }
    };
}
