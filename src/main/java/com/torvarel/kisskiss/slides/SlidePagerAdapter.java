/*
 * Feeds a list of SlideItem entries to a ViewPager and creates a new SlideFragment for each
 * position when the pager asks for it. The same marker drawable serves as the indicator icon for
 * every page, and a null list counts as zero pages.
 */
package com.torvarel.kisskiss.slides;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torvarel.kisskiss.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class SlidePagerAdapter extends FragmentStatePagerAdapter implements
    IconPagerAdapter {

  List<SlideItem> slides;

  public SlidePagerAdapter(FragmentManager fm, List<SlideItem> slides) {
    super(fm);
    this.slides = slides;
  }

  @Override
  public Fragment getItem(int position) {
    SlideItem slide = slides.get(position);
    return SlideFragment.newInstance(slide.title, slide.imageRes);
  }

  @Override
  public int getIconResId(int index) {
    return R.drawable.marker;
  }

  @Override
  public int getCount() {
    return slides == null ? 0 : slides.size();
  }
}
