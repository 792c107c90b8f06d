/*
 * Holds one user's profile for display and for passing between screens as a Parcelable.
 * getProfilePhoto prefers the first photo's source and falls back to the separate profilePhoto
 * string only when the list is null or empty. Gender is parcelled by ordinal and photos through
 * PhotoModel.CREATOR, so the parcel layouts of Gender, PhotoModel and this class must stay in
 * step.
 */
package com.torvarel.kisskiss.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A user's profile as the server sends it. The distance is in metres from the searching user and
 * the first photo is the profile photo. Unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProfileModel implements Parcelable {
    private int id;
    private String name;
    private int age;
    /**
     * May be null, and the parcel code keeps null apart from every constant.
     */
    private Gender gender;
    private int distance;
    private String lastActive;
    private String summary;
    private String profilePhoto;
    private List<PhotoModel> photos;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getLastActive() {
        return lastActive;
    }

    public void setLastActive(String lastActive) {
        this.lastActive = lastActive;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Example: photos [a, b] give a's source even when profilePhoto is set. An empty list gives
     * profilePhoto, which may itself be null.
     */
    public String getProfilePhoto() {
        return photos != null && !photos.isEmpty() ? photos.get(0).getSource() : profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public List<PhotoModel> getPhotos() {
        return photos;
    }

    public void setPhotos(List<PhotoModel> photos) {
        this.photos = photos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.age);
        // The gender is written by ordinal, with -1 meaning null.
        dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        dest.writeInt(this.distance);
        dest.writeString(this.lastActive);
        dest.writeString(this.summary);
        dest.writeString(this.profilePhoto);
        // writeTypedList marks a null list so that createTypedArrayList reads it back as null, and
        // it writes each element through its own writeToParcel.
        dest.writeTypedList(this.photos);
    }

    public ProfileModel() {
    }

    protected ProfileModel(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.age = in.readInt();
        int tmpGender = in.readInt();
        // Uses the ordinal, not Gender.getValue, so reordering the enum constants would turn old
        // parcels into other genders.
        this.gender = tmpGender == -1 ? null : Gender.values()[tmpGender];
        this.distance = in.readInt();
        this.lastActive = in.readString();
        this.summary = in.readString();
        this.profilePhoto = in.readString();
        // The rebuilt list is a new ArrayList, not the list the sender held.
        this.photos = in.createTypedArrayList(PhotoModel.CREATOR);
    }

    public static final Creator<ProfileModel> CREATOR = new Creator<ProfileModel>() {
        public ProfileModel createFromParcel(Parcel source) {
            return new ProfileModel(source);
        }

        public ProfileModel[] newArray(int size) {
            return new ProfileModel[size];
        }
    };
}
