/*
 * Holds two photo ids, photoId and withPhotoId, with plain getters and setters and no other
 * behavior.
 */
package com.torvarel.kisskiss.models;

public class SwapPhotosModel {
    private int photoId;
    private int withPhotoId;

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public int getWithPhotoId() {
        return withPhotoId;
    }

    public void setWithPhotoId(int withPhotoId) {
        this.withPhotoId = withPhotoId;
    }
}
