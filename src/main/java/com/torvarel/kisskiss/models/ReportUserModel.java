/*
 * Parcelable pair of a reported user's id and a ReportUserReason, which may be null.
 */
package com.torvarel.kisskiss.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportUserModel implements Parcelable {
    int userId;
    ReportUserReason reason;

    public ReportUserReason getReason() {
        return reason;
    }

    public void setReason(ReportUserReason reason) {
        this.reason = reason;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        // The reason is written as its ordinal, with -1 standing for null.
        dest.writeInt(this.reason == null ? -1 : this.reason.ordinal());
    }

    public ReportUserModel() {
    }

    protected ReportUserModel(Parcel in) {
        this.userId = in.readInt();
        int tmpReason = in.readInt();
        // Indexes values() by the stored ordinal, so reordering ReportUserReason constants changes
        // what existing parcels decode to.
        this.reason = tmpReason == -1 ? null : ReportUserReason.values()[tmpReason];
    }

    public static final Creator<ReportUserModel> CREATOR = new Creator<ReportUserModel>() {
        public ReportUserModel createFromParcel(Parcel source) {
            return new ReportUserModel(source);
        }

        public ReportUserModel[] newArray(int size) {
            return new ReportUserModel[size];
        }
    };
}
