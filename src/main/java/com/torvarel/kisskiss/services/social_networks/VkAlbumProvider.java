/*
 * Reads albums and photos from VK through the VK SDK, building "photos.get" and "photos.getAlbums"
 * requests and filling a list inside the listener's onComplete. Each method returns the list it
 * created after executeWithListener returns, so the list holds entries only if onComplete has
 * already run by then. The error and retry callbacks only defer to the SDK, so a failed request
 * leaves the list empty. Photo URLs come from the first size key found in a fixed order, and
 * photos with no known size are skipped.
 */
package com.torvarel.kisskiss.services.social_networks;

import android.text.TextUtils;

import com.torvarel.kisskiss.models.AlbumModel;
import com.torvarel.kisskiss.models.PhotoModel;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkAlbumProvider implements AlbumProvider
{
    @Override
    public ArrayList<PhotoModel> getPhotos(int limit)
    {
        // "profile" is passed as the album id for the profile photos.
        return fetchPhotos("profile", limit);
    }

    @Override
    public ArrayList<PhotoModel> getPhotosInAlbum(String albumId)
    {
        // 500 is the count asked for when listing a single album.
        return fetchPhotos(albumId, 500);
    }

    private ArrayList<PhotoModel> fetchPhotos(String albumId, int limit)
    {
        VKParameters parameters = new VKParameters();

        parameters.put("album_id", albumId);
        parameters.put("rev", 1);
        parameters.put("count", Integer.toString(limit));

        VKRequest request = new VKRequest("photos.get", parameters);

        // The list is final so the listener can add to it, and this same instance is what the
        // method returns.
        final ArrayList<PhotoModel> result = new ArrayList<>();

        request.executeWithListener(new VKRequest.VKRequestListener()
        {
            @Override
            public void onComplete(VKResponse response)
            {
                try
                {
                    JSONObject jsonObject = response.json.getJSONObject("response");

                    // getJSONArray throws instead of returning null, so a missing "items" goes to
                    // the catch; an error partway through keeps the photos already added.
                    JSONArray dataArray = jsonObject.getJSONArray("items");

                    if (dataArray != null)
                    {
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject photoObject = dataArray.getJSONObject(i);

                            String photoUrl = extractPhotoUrl(photoObject);

                            // A photo with none of the known size keys gives null and is skipped,
                            // as is a key holding an empty string.
                            if (!TextUtils.isEmpty(photoUrl))
                            {
                                PhotoModel newPhoto = new PhotoModel();

                                newPhoto.setSource(photoUrl);

                                result.add(newPhoto);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Both overrides only call super, so an error or failed attempt adds nothing to the
            // list.
            @Override
            public void onError(com.vk.sdk.api.VKError error)
            {
                super.onError(error);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts)
            {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }
        });

        return result;
    }

    // Picks the first available size in the preferred order
    private String extractPhotoUrl(JSONObject photoObject)
    {
        // null means no size key was found; a JSONException while reading also leaves null after
        // the stack trace is printed.
        String result = null;

        try
        {
            // For example, an object with photo_604 and photo_2560 but no photo_1280 yields the
            // photo_2560 URL, because 2560 is tried second.
            if (photoObject.has("photo_1280"))
                result = photoObject.getString("photo_1280");
            else if (photoObject.has("photo_2560"))
                result = photoObject.getString("photo_2560");
            else if (photoObject.has("photo_807"))
                result = photoObject.getString("photo_807");
            else if (photoObject.has("photo_604"))
                result = photoObject.getString("photo_604");
            else if (photoObject.has("photo_130"))
                result = photoObject.getString("photo_130");
            else if (photoObject.has("photo_75"))
                result = photoObject.getString("photo_75");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public ArrayList<AlbumModel> getAlbums()
    {
        VKParameters parameters = new VKParameters();

        // need_covers is set because the loop reads each album's thumb_src cover URL.
        parameters.put("need_covers", 1);
        parameters.put("need_system", 1);

        VKRequest request = new VKRequest("photos.getAlbums", parameters);

        final ArrayList<AlbumModel> result = new ArrayList<>();

        request.executeWithListener(new VKRequest.VKRequestListener()
        {
            @Override
            public void onComplete(VKResponse response)
            {
                try
                {
                    JSONObject jsonObject = response.json.getJSONObject("response");

                    JSONArray dataArray = jsonObject.getJSONArray("items");

                    if (dataArray != null)
                    {
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject albumObject = dataArray.getJSONObject(i);

                            AlbumModel newAlbum = new AlbumModel();

                            // getInt reads the numeric id, so 123 becomes "123", which
                            // getPhotosInAlbum can later send as album_id.
                            newAlbum.setId(Integer.toString(albumObject.getInt("id")));
                            newAlbum.setName(albumObject.getString("title"));
                            newAlbum.setPhotoCount(albumObject.getInt("size"));
                            // Each of these getters throws if its key is missing, ending the loop
                            // with the albums added so far.
                            newAlbum.setImageUrl(albumObject.getString("thumb_src"));

                            result.add(newAlbum);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // As in fetchPhotos, these overrides only call super, so an error leaves the album
            // list empty.
            @Override
            public void onError(com.vk.sdk.api.VKError error)
            {
                super.onError(error);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts)
            {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }
        });

        return result;
    }
}
