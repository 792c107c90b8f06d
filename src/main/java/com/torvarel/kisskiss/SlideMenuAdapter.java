package com.torvarel.kisskiss;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.models.SlideMenuItem;

import java.util.List;

/**
 * This adapter is responsible to show the current user's photo and the menu items of the slide menu.
 * This way the menu item and the user's icon have a similar behaviour.
 */
public class SlideMenuAdapter extends BaseAdapter {

    /**
     * Must equal the number of distinct types returned by getItemViewType, which are 0 and 1.
     * ListView keeps one recycle pool per type.
     */
    private final int VIEW_TYPE_COUNT = 2;
    // there is a type view for each kind of row
    private final int VIEW_TYPE_USER_PHOTO = 0;
    private final int VIEW_TYPE_MENU_ITEM = 1;

    private Context context = null;
    // the collection of menu items
    private List<SlideMenuItem> items;
    // the user's photo URL
    private String photoUrl = null;

    public SlideMenuAdapter(Context context, int resource, List<SlideMenuItem> menuItems, String url) {
        this.context = context;
        photoUrl = url;
        items = menuItems;
    }

    public void setPhotoUrl(String photoUrl){
        this.photoUrl = photoUrl;
        // Notifying the adapter redraws row 0 with the new photo.
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the user photo row. Every other position is a menu item.
        return position == 0
                ? VIEW_TYPE_USER_PHOTO
                : VIEW_TYPE_MENU_ITEM;
    }

    @Override
    public int getCount() {
        // The photo row takes position 0, so items.get(0) is never displayed. The list must
        // reserve index 0 for it; e.g. 5 items give 1 photo row and 4 menu rows.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the photo row. Menu items are indexed by list position directly.
        return position == 0
                ? null
                : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        switch (getItemViewType(position)){
            case VIEW_TYPE_USER_PHOTO://returns a view object with the user's icon
                v = getUserPhotoView(convertView, parent);
                break;
            case VIEW_TYPE_MENU_ITEM://returns a view object with a menu item
                v = getMenuItemView(position, convertView, parent);
                break;
            default:
                // Reached only if getItemViewType returns a type this switch does not handle.
                throw new RuntimeException("Unknown menu item type");
        }
        return v;
    }

    private View getUserPhotoView(View convertView, ViewGroup parent){
        //using a ViewHolder pattern for better performance
        UserPhotoHolder holder;
        View v;

        // ListView only passes a convertView of the same view type, so the tag is always a
        // UserPhotoHolder here.
        if (convertView == null){
            v = LayoutInflater.from(context).inflate(R.layout.row_menu_user_photo, parent, false);
            holder = new UserPhotoHolder();
            holder.photo = (ImageView)(v.findViewById(R.id.personImage));
            v.setTag(holder);
        }else{
            v = convertView;
            holder = (UserPhotoHolder)v.getTag();
        }
        // A null or empty URL shows the placeholder directly, without starting a Picasso request.
        if (photoUrl==null || TextUtils.isEmpty(photoUrl)) {
            holder.photo.setImageResource(R.drawable.placeholder_user_photo_female);
        }else{
            Picasso.with(context).load(photoUrl).placeholder(R.drawable.placeholder_user_photo_female).error(R.drawable.notfound).into(holder.photo);
        }
        return v;
    }

    private View getMenuItemView(int position, View convertView, ViewGroup parent){
        //using a ViewHolder pattern for better performance
        MenuItemHolder holder;
        View v;

        if (convertView == null){
            v = LayoutInflater.from(context).inflate(R.layout.row_menu_item, parent, false);
            holder = new MenuItemHolder();
            holder.icon = (ImageView)(v.findViewById(R.id.menuItemIcon));
            holder.text = (TextView)(v.findViewById(R.id.menuItemText));
            v.setTag(holder);
        }else{
            v = convertView;
            holder = (MenuItemHolder)v.getTag();
        }

        // The item index equals the list position, since index 0 belongs to the photo row.
        SlideMenuItem item = items.get(position);
        holder.text.setText(context.getString(item.getResourceName()));
        holder.icon.setImageResource(item.getResourceIcon());
        return v;
    }

    private class MenuItemHolder{
        ImageView icon;
        TextView text;
    }

    private class UserPhotoHolder{
        ImageView photo;
    }
}
