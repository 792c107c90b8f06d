/*
 * Plain pair of a slide title and its image resource id, read by SlidePagerAdapter.
 */
package com.torvarel.kisskiss.slides;

public class SlideItem {

  public String title;
  public int imageRes;

  public SlideItem(String title, int imageRes) {
    this.title = title;
    this.imageRes = imageRes;
  }
}
