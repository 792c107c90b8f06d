/*
 * A plain holder of search settings bound by Jackson, with a getter and setter for each of its
 * four fields.
 */
package com.torvarel.kisskiss.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Search settings: the gender looked for, the age range and the radius in kilometres.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SettingModel {
    /**
     * Null until set. The int fields default to 0, so an unset age range reads 0 to 0 and the
     * radius reads 0.
     */
    private Gender gender;
    private int minimumAge;
    private int maximumAge;
    private int radius;

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getMinimumAge() {
        return minimumAge;
    }

    public void setMinimumAge(int minimumAge) {
        this.minimumAge = minimumAge;
    }

    public int getMaximumAge() {
        return maximumAge;
    }

    public void setMaximumAge(int maximumAge) {
        this.maximumAge = maximumAge;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
