/*
 * Shows the session user's VK photo albums as a list and opens an album's photos when a row is
 * tapped. onCreateView sets up an empty list and its adapter. onActivityCreated wires the row
 * click and then starts loadAlbums, which shows a progress dialog while it calls photos.getAlbums.
 * The reply's "response" object is mapped into a VkAlbumsModel, its items are added to the
 * adapter, and the dialog is dismissed on both success and failure.
 */
package com.torvarel.kisskiss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvarel.kisskiss.models.VkAlbumModel;
import com.torvarel.kisskiss.models.VkAlbumsModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListFragment extends ListFragment {
	private AlbumAdapter adapter;
	private ProgressDialog progressDialog = null;
	/**
	 * Starts as the list backing the adapter; a load that returns items points it at the parsed
	 * list instead, which the click handler indexes by row position.
	 */
	private List<VkAlbumModel> albums = null;

	public AlbumListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragmet_vk_photo_albums, container,
				false);

		// A new empty list for each created view, handed to the adapter as its backing list.
		this.albums = new ArrayList<VkAlbumModel>();
		this.adapter = new AlbumAdapter(getActivity(),
				R.layout.vk_photo_albums_row, this.albums);
		this.setListAdapter(this.adapter);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			  @Override
			  public void onItemClick(AdapterView<?> parent, View view,
			      int position, long id) {
				  // The album's numeric Id goes to newInstance as a string. The position matches
				  // the parsed list because rows were added in that list's order to an adapter
				  // that started empty.
				  VkPhotosFragment fragment = VkPhotosFragment.newInstance(Integer.toString(albums.get(position).Id));
				  FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				  // Swaps out whatever sits in fragment_container; the transaction is not added to
				  // the back stack.
				  transaction.replace(R.id.fragment_container, fragment);
				  transaction.commit();
			}
		});
		
		loadAlbums();
	}

	private void loadAlbums() {
		// The last argument true makes the dialog indeterminate; both reply paths below dismiss
		// it.
		this.progressDialog = ProgressDialog.show(this.getActivity(),
				"Please wait...", "Retrieving albums...", true);

		RequestParams params = new RequestParams();
		params.add("owner_id", AppConfig.INSTANCE.getSession().userId);
		params.add("v", AppConfig.INSTANCE.getVersion());
		// Ask photos.getAlbums to include system albums and cover image URLs, which the rows use
		// for thumbnails.
		params.add("need_system", "1");
		params.add("need_covers", "1");

		AsyncHttpClient client = new AsyncHttpClient();
		client.get("https://api.vk.com/method/photos.getAlbums", params,
				new BaseJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode,
							Header[] headers,
							Throwable throwable, String rawJsonData,
							Object response) {
						handleLoadFailure(statusCode, headers, throwable,
								rawJsonData, (VkAlbumsModel) response);
					}

					@Override
					public void onSuccess(int statusCode,
							Header[] headers,
							String rawJsonData, Object response) {
						handleLoaded(statusCode, headers, rawJsonData,
								(VkAlbumsModel) response);
					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws JSONException {
						// Runs before onSuccess or onFailure, and its return value arrives there
						// as response.
						return parseAlbums(rawJsonData, isFailure);
					}

					public void handleLoaded(int statusCode,
							Header[] headers,
							String rawJsonData, VkAlbumsModel response) {
						if (response != null
								&& response.Items != null
								&& !response.Items.isEmpty()) {
							// The field now refers to the parsed list, while the adapter keeps its
							// own backing list; the loop copies each item into that list, so the
							// rows and albums hold the same items in the same order.
							albums = response.Items;
							adapter.notifyDataSetChanged();

							for (int i = 0; i < albums.size(); i++) {
								adapter.add(albums.get(i));
							}
						}

						progressDialog.dismiss();
						adapter.notifyDataSetChanged();
					}

					public void handleLoadFailure(int statusCode,
							Header[] headers,
							Throwable throwable, String rawJsonData,
							VkAlbumsModel response) {
						progressDialog.dismiss();
					}

					protected VkAlbumsModel parseAlbums(String rawJsonData,
							boolean isFailure) throws JSONException {
						VkAlbumsModel result = null;

						// Throws JSONException if the body is not a JSON object or has no
						// "response" object; the exception leaves this method without a model.
						JSONObject json = new JSONObject(rawJsonData);
						// Throws if the response is not an object
						json.getJSONObject("response");
						
						// getString gives the nested object's JSON text, which Jackson then reads
						// on its own.
						String albumJson = json.getString("response");

						ObjectMapper mapper = new ObjectMapper();
						// Property names in camel case are matched to lower-case JSON keys split
						// by underscores.
						mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
						
						try {
							// A mapping error is swallowed and result stays null, so handleLoaded
							// adds no rows but still dismisses the dialog.
							result = mapper.readValue(albumJson, VkAlbumsModel.class);
						} catch (Throwable t) {
							
						}
						
						return result;
					}
				});
	}

	private class AlbumAdapter extends ArrayAdapter<VkAlbumModel> {
		/**
		 * One loader per adapter, shared by every row's thumbnail.
		 */
		private final ImageLoader imageLoader = new ImageLoader();
		private List<VkAlbumModel> items;

		public AlbumAdapter(Context context, int textViewResourceId,
				List<VkAlbumModel> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is; only a missing row is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.vk_photo_albums_row, null);
			}

			VkAlbumModel item = items.get(position);
			if (item != null) {
				ImageView img = (ImageView) v.findViewById(R.id.album_icon);
				TextView topText = (TextView) v.findViewById(R.id.toptext);
				TextView bottomText = (TextView) v
						.findViewById(R.id.bottomtext);

				if (topText != null) {
					topText.setText(item.Title);
				}

				if (bottomText != null) {
					// For example, Size 12 shows "12 " followed by the photos string.
					bottomText.setText(String.format("%d %s", item.Size,
							getString(R.string.photos)));
				}

				// Rows whose thumbnail id is 0 or less skip the image load.
				if (img != null && item.ThumbId > 0) {
					loadThumbnail(item, img);
				}
			}

			return v;
		}

		private void loadThumbnail(VkAlbumModel item, ImageView img) {
			if (item != null && item.ThumbSrc != null) {
				imageLoader.displayImage(item.ThumbSrc, img);
			}
		}
	}
}
