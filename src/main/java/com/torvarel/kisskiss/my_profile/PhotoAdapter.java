/*
 * Shows a list of photo models as image tiles in a RecyclerView and reports a tapped tile to a
 * listener. Each tile is inflated once per holder, then on every bind the holder is given the
 * current model and its image is loaded with Picasso, scaled to fit and center-cropped. The list
 * passed in is stored as given, not copied, so its size and contents drive the item count and each
 * bind.
 */
package com.torvarel.kisskiss.my_profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.PhotoModel;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    /**
     * The constructor's context, not the parent view's, is the one handed to Picasso on every
     * bind.
     */
    private Context context;

    private final List<PhotoModel> photos;
    private final MyProfilePhotoFragment.OnPhotoSelectedListener listener;

    public PhotoAdapter(Context context, List<PhotoModel> photos, MyProfilePhotoFragment.OnPhotoSelectedListener listener) {
        this.photos = photos;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_photo_item, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, int position) {
        PhotoModel photo = photos.get(position);

        // The click listener reads this field when tapped, so it reports the model last bound to
        // this holder.
        holder.photo = photo;
        // A null or empty source starts no image load, and a recycled view's image is cleared.
        if (!TextUtils.isEmpty(photo.getSource()))
            Picasso.with(context).load(photo.getSource()).fit().centerCrop().into(holder.photoImage);
        else {
            Picasso.with(context).cancelRequest(holder.photoImage);
            holder.photoImage.setImageDrawable(null);
        }

        // Each bind sets a fresh listener on the reused item view, replacing the one from its
        // previous position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps are ignored.
                if (listener != null)
                    listener.onPhotoSelected(holder.photo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView photoImage;

        public PhotoModel photo;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // The image view is looked up once per holder, so binds do not search the layout
            // again.
            photoImage = (ImageView) itemView.findViewById(R.id.photo);
        }
    }
}
