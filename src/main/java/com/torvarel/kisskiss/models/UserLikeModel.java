/*
 * Holds a user id and whether that user is liked, as plain get and set properties.
 */
package com.torvarel.kisskiss.models;

public class UserLikeModel {
    int likedUserId;

    public int getLikedUserId() {
        return likedUserId;
    }

    public void setLikedUserId(int likedUserId) {
        this.likedUserId = likedUserId;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    boolean liked;
}
