/*
 * Feeds a ViewPager one ProfileImageFragment per photo, built from the photo's source, and gives
 * each page the same marker icon for an icon indicator. The list reference is kept, so an owner
 * that changes it and calls notifyDataSetChanged changes the pages; a null list counts as empty.
 */
package com.torvarel.kisskiss;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torvarel.kisskiss.models.PhotoModel;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    List<PhotoModel> photos;
    public PhotoPagerAdapter(FragmentManager fm, List<PhotoModel> photos) {
        super(fm);
        this.photos = photos;
    }

    @Override
    public Fragment getItem(int position) {
        ProfileImageFragment fragment = ProfileImageFragment.newInstance(photos.get(position).getSource());
        return fragment;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public int getIconResId(int position) {
        return R.drawable.marker;
    }

    /**
     * Returning null saves no page state, and restoreState ignores whatever it is handed.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }
}
