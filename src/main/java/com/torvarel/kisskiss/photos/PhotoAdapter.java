/*
 * Backs a RecyclerView of profile photos followed by one trailing "add photo" cell, so the item
 * count is one more than the list size. Photo rows load their image with Picasso and, when their
 * position is selected, show a swap handle and a darkened image. Taps are reported through
 * Listener: the add cell reports onAddPhotoClicked, and a photo reports onPhotoSelected or
 * onPhotoRemoved. Tapping a second photo while one is selected swaps the two in the shared list.
 * Selection itself is set from outside through setSelection.
 */
package com.torvarel.kisskiss.photos;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.PhotoModel;

import java.util.Collections;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final int TYPE_PHOTO = 0;
  private final int TYPE_ADD = 1;
  /**
   * Marks "no selection"; -2 can never equal an adapter position or RecyclerView.NO_POSITION,
   * which is -1.
   */
  private final int NONE = -2;

  private Context context;
  /**
   * List shared with the caller and changed in place by swaps and by replacePhoto.
   */
  private List<PhotoModel> photos;
  private int selectedPosition = NONE;
  private Listener listener;

  public interface Listener {
    void onAddPhotoClicked();

    void onPhotoSelected(int idx, PhotoModel photo);

    void onPhotoRemoved(int idx, PhotoModel photo);
  }

  public PhotoAdapter(Context context, List<PhotoModel> photos,
      Listener listener) {
    this.context = context;
    this.photos = photos;
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder result = null;
    switch (viewType) {
      case TYPE_PHOTO:
        result = createPhotoViewHolder(parent);
        break;
      case TYPE_ADD:
        result = createAddViewHolder(parent);
        break;
      default:
        // Only reachable if a view type other than the two that getItemViewType returns comes
        // back.
        throw new RuntimeException("Unknown view type");
    }
    return result;
  }

  private RecyclerView.ViewHolder createPhotoViewHolder(ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(R.layout.my_profile_edit_photo, parent, false);
    return new PhotoViewHolder(view);
  }

  private RecyclerView.ViewHolder createAddViewHolder(ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(R.layout.my_profile_edit_add_photo, parent, false);
    return new AddPhotoViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Only photo rows need binding, because the add cell's layout is fixed and its holder sets its
    // own click listener.
    switch (holder.getItemViewType()) {
      case TYPE_PHOTO:
        bindPhotoViewHolder(holder, position);
        break;
    }
  }

  private void bindPhotoViewHolder(RecyclerView.ViewHolder holder, int position) {
    PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
    PhotoModel model = photos.get(position);
    // A null entry shows the placeholder instead of an image.
    if (model == null) {
      photoHolder.photoView.setImageResource(
          R.drawable.placeholder_user_photo_female);
    }
    else {
      String photoUrl = model.getSource();
      if (photoUrl != null && !TextUtils.isEmpty(photoUrl)) {
        // Picasso shows the placeholder while loading and the notfound drawable if the load fails.
        Picasso.with(context)
            .load(photoUrl)
            .placeholder(R.drawable.placeholder_user_photo_female)
            .error(R.drawable.notfound)
            .into(photoHolder.photoView);
      }
      else {
        photoHolder.photoView.setImageResource(
            R.drawable.placeholder_user_photo_female);
      }
    }

    // Both branches set the handle and filter on every bind, since a recycled holder may still
    // carry them from a row that was selected.
    if (position == selectedPosition) {
      photoHolder.swapHandle.setVisibility(View.VISIBLE);
      // An alpha of 128 out of 255 lays roughly 50 percent black over the photo.
      photoHolder.photoView.setColorFilter(Color.argb(128, 0, 0, 0));
    }
    else {
      photoHolder.swapHandle.setVisibility(View.GONE);
      photoHolder.photoView.clearColorFilter();
    }
  }

  @Override
  public int getItemViewType(int position) {
    // With three photos, positions 0 to 2 are photos and position 3 is the add cell.
    return position < photos.size() ? TYPE_PHOTO : TYPE_ADD;
  }

  @Override
  public long getItemId(int idx) {
    return photos.get(idx).getId();
  }

  @Override
  public int getItemCount() {
    return photos.size() + 1;
  }

  public void onItemMoved(int src, int dst) {
  }

  /**
   * When clear is true the selection is cleared but only the given position is redrawn. The
   * caller passes the position that was selected.
   */
  public void setSelection(int position, boolean clear) {
    if (clear) {
      selectedPosition = NONE;
      notifyItemChanged(position);
    }
    else {
      selectedPosition = position;
      notifyItemChanged(position);
    }
  }

  public void replacePhoto(PhotoModel photo, int position) {
    // Positions at or past the list size, such as the add cell, are ignored.
    if (position < photos.size()) {
      photos.set(position, photo);
      notifyItemChanged(position);
    }
  }

  private class PhotoViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {
    ImageView photoView;
    ImageView swapHandle;

    private PhotoViewHolder(View itemView) {
      super(itemView);
      photoView = (ImageView) itemView.findViewById(R.id.photo_view);
      ImageView removeBtn = (ImageView) itemView.findViewById(R.id.remove_photo);
      swapHandle = (ImageView) itemView.findViewById(R.id.photo_swap);
      // The photo and its remove button both route to onClick, which tells them apart by view id.
      photoView.setOnClickListener(this);
      removeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // A row being removed or rebound has no position until the next layout.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
      if (view.getId() == R.id.remove_photo) {
        if (listener != null) {
          // Selection is cleared before the listener runs, and the adapter does not remove the
          // item itself, so removal is left to the listener.
          selectedPosition = NONE;
          listener.onPhotoRemoved(getAdapterPosition(),
              photos.get(getAdapterPosition()));
        }
      }
      else {
        if (listener != null) {
          listener.onPhotoSelected(getAdapterPosition(),
              photos.get(getAdapterPosition()));
        }
        // Tapping another photo while one is selected swaps the two.
        if (selectedPosition != getAdapterPosition() && selectedPosition != NONE) {
          // The old position is kept because selectedPosition is reset first, yet that row must
          // still be redrawn without its highlight.
          int prevSelection = selectedPosition;
          selectedPosition = NONE;
          notifyItemChanged(prevSelection);
          // The listener has already been told about the tap on the new photo before the list
          // entries trade places here.
          Collections.swap(photos, prevSelection, getAdapterPosition());
          notifyItemMoved(prevSelection, getAdapterPosition());
          notifyItemMoved(getAdapterPosition(), prevSelection);
        }
      }
    }
  }

  private class AddPhotoViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {
    private AddPhotoViewHolder(View itemView) {
      super(itemView);
      View addBtn = itemView.findViewById(R.id.add_photo);
      // The add layout may lack an add_photo view, and then the cell takes no taps.
      if (addBtn != null) {
        addBtn.setOnClickListener(this);
      }
    }

    @Override
    public void onClick(View v) {
      if (listener != null) {
        listener.onAddPhotoClicked();
      }
    }
  }
}
