/*
 * Parcelable, JSON-mappable holder for a device token. getDeviceType always reports 1 and is not
 * written to the Parcel, so only the token crosses it.
 */
package com.torvarel.kisskiss.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceModel implements Parcelable
{
    public int getDeviceType() {
        return 1;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    private String deviceToken;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The token is the single parceled value; the Parcel constructor reads it back in the same
        // position.
        dest.writeString(deviceToken);
    }

    public DeviceModel() {
    }

    protected DeviceModel(Parcel in) {
        this.deviceToken = in.readString();
    }

    public static final Creator<DeviceModel> CREATOR = new Creator<DeviceModel>() {
        public DeviceModel createFromParcel(Parcel source) {
            return new DeviceModel(source);
        }

        public DeviceModel[] newArray(int size) {
            return new DeviceModel[size];
        }
    };
}
