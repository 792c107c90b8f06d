/*
 * Binds each album in a shared list to a row with its cover, title and photo count, and passes row
 * taps to an optional listener. The list is kept by reference, so the owner changes its contents
 * and then calls notifyDataSetChanged for the rows to follow. Covers load asynchronously through
 * Picasso into each row's image view.
 */
package com.torvarel.kisskiss.my_profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.AlbumModel;

import java.util.List;
import java.util.Locale;

/**
 * Adapter that shows a list of album models in a RecyclerView.
 */
public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumViewHolder> {

    /**
     * Held by reference from the caller. getItemCount and onBindViewHolder read it at call time,
     * so its contents must match what the adapter was last told about.
     */
    private final List<AlbumModel> albums;

    /**
     * May be null, in which case row taps do nothing.
     */
    private final MyProfileAlbumsFragment.OnAlbumSelectedListener listener;
    private Context context;

    public AlbumsAdapter(Context context, List<AlbumModel> items,
                         MyProfileAlbumsFragment.OnAlbumSelectedListener listener) {
        this.albums = items;
        this.listener = listener;

        this.context = context;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent supplies its layout params. attachToRoot is false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_album_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        // Stored on the holder so that the click listener reports the album bound now, not one
        // from an earlier bind of this recycled row.
        holder.album = albums.get(position);

        // The count is formatted in the default locale and followed by a space and the localized
        // photos string, e.g. a count of 12 gives "12 " plus that string.
        holder.photosCountText.setText(String.format(Locale.getDefault(),
                "%d %s",
                holder.album.getPhotoCount(),
                context.getString(R.string.photos)));
        holder.titleText.setText(holder.album.getName());

        // For a null or empty URL no load starts and a recycled row's cover is cleared.
        if (!TextUtils.isEmpty(holder.album.getImageUrl())) {

            // fit() waits until the view is measured, and centerCrop fills it without distortion.
            // Loading into the view also supersedes any earlier request for the same recycled
            // view.
            Picasso.with(context)
                    .load(holder.album.getImageUrl())
                    .fit()
                    .centerCrop()
                    .into(holder.coverImage);
        } else {
            Picasso.with(context).cancelRequest(holder.coverImage);
            holder.coverImage.setImageDrawable(null);
        }

        // A new listener is set on every bind. It reads holder.album when the tap happens, so it
        // always matches the row's current album.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the caller.
                    listener.onAlbumSelected(holder.album);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView coverImage;
        public TextView titleText;
        public TextView photosCountText;

        public AlbumModel album;

        public AlbumViewHolder(View view) {
            super(view);
            rootView = view;

            coverImage = (ImageView) view.findViewById(R.id.album_image);
            titleText = (TextView) view.findViewById(R.id.album_title);
            photosCountText = (TextView) view.findViewById(R.id.album_photos_count);
        }
    }
}
