package com.torvarel.kisskiss;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads an image URL into a view through Picasso.
 */
public class ImageLoader {

    public void displayImage(String url, ImageView imageView) {
        Picasso.with(imageView.getContext()).load(url).into(imageView);
    }

    public void display(String url, ImageView imageView) {
        displayImage(url, imageView);
    }
}
