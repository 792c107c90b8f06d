/*
 * Shows the photos of one VK album in a grid and lets the user pick one as a profile photo.
 * newInstance stores the album id in the arguments, and onCreate reads it back. onCreateView
 * builds an empty list and adapter for the grid, and onActivityCreated hooks up taps and starts
 * loadPhotos. loadPhotos calls the VK photos.get method, turns the returned "items" array into
 * VkPhotoModel objects and adds them to the adapter. A tap hands the chosen photo's URL and size
 * to openPhoto, which posts it to the app's API and then swaps in the profile editor.
 */
package com.torvarel.kisskiss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.models.PhotoModel;
import com.torvarel.kisskiss.models.VkPhotoModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the photos of one VK album in a grid. Tapping a photo posts it to "user/photo" and then
 * moves on to MyProfileEditFragment.
 */
public class VkPhotosFragment extends Fragment {

  /**
   * Album to list, read from the "albumid" argument; it stays null when the fragment was built
   * without arguments.
   */
  private String albumId = null;
  private ProgressDialog progressDialog = null;
  /**
   * Photos that openPhoto indexes by grid position; handleSuccess points this field at the freshly
   * loaded list.
   */
  private List<VkPhotoModel> photos;
  private VkPhotoAdapter adapter;

  public VkPhotosFragment() {
  }

  /**
   * The "albumid" key must match the one onCreate reads, and keeping the id in the arguments
   * bundle lets it survive the framework recreating the fragment.
   */
  public static VkPhotosFragment newInstance(String albumId) {
    VkPhotosFragment fragment = new VkPhotosFragment();
    Bundle args = new Bundle();
    args.putString("albumid", albumId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      albumId = getArguments().getString("albumid");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_vk_photos, container, false);

    // A fresh empty list each time the view is built, so a load after the view is recreated starts
    // from nothing rather than adding to old rows.
    photos = new ArrayList<>();
    adapter = new VkPhotoAdapter(getActivity(), R.layout.vk_photo_row, photos);

    GridView grid = (GridView) view.findViewById(R.id.gridView);
    grid.setAdapter(adapter);


    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ((GridView) getView().findViewById(R.id.gridView))
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
            openPhoto(position);
          }
        });

    // The request reads albumId, which onCreate has already set by this point in the lifecycle.
    loadPhotos();
  }

  /**
   * Loads each photo's Photo_130 URL through ImageLoader. A row whose Photo_130 is null or empty
   * loads nothing and shows no image.
   */
  private class VkPhotoAdapter extends ArrayAdapter<VkPhotoModel> {
    private List<VkPhotoModel> photos;
    ImageLoader imageLoader = new ImageLoader();

    public VkPhotoAdapter(Context context, int textViewResourceId,
        List<VkPhotoModel> photos) {
      super(context, textViewResourceId, photos);
      this.photos = photos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses the recycled row when the grid offers one and inflates vk_photo_row only for new
      // rows.
      View v = convertView;
      if (v == null) {
        LayoutInflater vi =
            (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.vk_photo_row, null);
      }
      ImageView photoImage = (ImageView) v.findViewById(R.id.photoImage);
      VkPhotoModel photo = photos.get(position);
      if (photo != null) {
        if (photo.Photo_130 != null && photo.Photo_130.length() > 0) {
          imageLoader.display(photo.Photo_130, photoImage);
        } else {
          // A recycled row drops the photo it showed before.
          Picasso.with(getContext()).cancelRequest(photoImage);
          photoImage.setImageDrawable(null);
        }
      }
      return v;
    }
  }

  /**
   * Does nothing unless the photo has a best URL. Both success and failure go on to
   * MyProfileEditFragment, so a failed post still leaves this screen.
   */
  private void openPhoto(int position) {
    // Positions match the grid because handleSuccess adds the loaded items to the adapter in the
    // same order they sit in this list.
    final VkPhotoModel photo = photos.get(position);
    if (photo != null && photo.getBestPhotoUrl() != null) {
      // Width and height are copied from the VK entry, while the source is the URL the model
      // reports as its best.
      PhotoModel newPhoto = new PhotoModel();
      newPhoto.setSource(photo.getBestPhotoUrl());
      newPhoto.setWidth(photo.Width);
      newPhoto.setHeight(photo.Height);
      // Neither callback reads the response body; only the fact that the call ended decides the
      // next step.
      ApiClient.postJson("user/photo", newPhoto, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
          VkPhotosFragment.this.showPersonEditFragment();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
          VkPhotosFragment.this.showPersonEditFragment();
        }
      });
    }
  }

  private void showPersonEditFragment() {
    // The post may come back after the user has left this screen.
    if (!isAdded()) return;
    // The editor is built from the profile kept on the application object and replaces whatever
    // fills fragment_container.
    MyProfileEditFragment editFragment = MyProfileEditFragment.newInstance(((FlirtApplication) getActivity().getApplication()).getProfile());
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_container, editFragment);
    transaction.commit();
  }

  private void loadPhotos() {
    // Indeterminate dialog (last argument true) that stays up until handleSuccess or handleFailure
    // dismisses it.
    progressDialog =
        ProgressDialog.show(getActivity(), "Please wait...",
            "Retrieving photos...", true);

    // owner_id is the signed-in user's id from the session, album_id is the one from the
    // arguments, and v is the API version from AppConfig.
    RequestParams params = new RequestParams();
    params.add("owner_id", AppConfig.INSTANCE.getSession().userId);
    params.add("album_id", albumId);
    params.add("v", AppConfig.INSTANCE.getVersion());

    AsyncHttpClient client = new AsyncHttpClient();
    client.get("https://api.vk.com/method/photos.get", params,
        new BaseJsonHttpResponseHandler() {
          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
            // The value built by parseResponse arrives here as a plain Object and is cast back to
            // the list type that parseItems returns.
            handleFailure(statusCode, headers, throwable, rawJsonData, (List<VkPhotoModel>) errorResponse);
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
            handleSuccess(statusCode, headers, rawJsonResponse, (List<VkPhotoModel>) response);
          }

          @Override
          protected Object parseResponse(String rawJsonData, boolean isFailure) throws JSONException {
            return parseItems(rawJsonData, isFailure);
          }

          public void handleSuccess(int statusCode, Header[] headers, String rawJsonResponse,
              List<VkPhotoModel> loadedPhotos) {
            // A null or empty result leaves the grid as it was, but the dialog is still dismissed
            // below.
            if (loadedPhotos != null && loadedPhotos.size() > 0) {
              photos = loadedPhotos;
              adapter.notifyDataSetChanged();
              // Each item goes into the adapter's own backing list, so the grid shows it; for
              // example, 12 loaded photos become grid positions 0 to 11.
              for (int i = 0; i < loadedPhotos.size(); i++) {
                adapter.add(loadedPhotos.get(i));
              }
            }
            progressDialog.dismiss();
            adapter.notifyDataSetChanged();
          }

          public void handleFailure(int statusCode, Header[] headers, Throwable throwable,
              String rawJsonData, List<VkPhotoModel> errorResponse) {
            progressDialog.dismiss();
          }

          protected List<VkPhotoModel> parseItems(String rawJsonData, boolean isFailure) throws JSONException {
            // Expects a body shaped like {"response":{"items":[...]}}; a missing "response" object
            // or "items" key throws JSONException from this line.
            String itemsStr = new JSONObject(rawJsonData).getJSONObject("response").getString("items");

            ObjectMapper mapper = new ObjectMapper();
            // JSON keys written in lower_case_with_underscores are matched to the model's
            // camelCase property names.
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            List<VkPhotoModel> items = null;
            // Any mapping error is swallowed and null is returned, which handleSuccess treats as
            // no photos.
            try {
              items = mapper.readValue(itemsStr, mapper.getTypeFactory().constructCollectionType(List.class, VkPhotoModel.class));
            }
            catch (Throwable e) {
            }
            return items;
          }
        });
  }
}
