/*
 * Fetches the logged-in user's albums and photos through the Facebook Graph API, using the current
 * access token and blocking on each request with executeAndWait. Photos come from "<id>/photos"
 * with only the images field, and each photo's first image entry supplies its source URL. Albums
 * come from "me/albums" with id, count, name and picture. Both methods stop at the first JSON
 * error and return the entries read up to that point.
 */
package com.torvarel.kisskiss.services.social_networks;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.torvarel.kisskiss.models.AlbumModel;
import com.torvarel.kisskiss.models.PhotoModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumProvider implements AlbumProvider
{
    @Override
    public ArrayList<PhotoModel> getPhotos(int limit)
    {
        // "me" makes the path "me/photos", the user's own photos.
        return fetchPhotos("me", limit);
    }

    @Override
    public ArrayList<PhotoModel> getPhotosInAlbum(String albumId)
    {
        // 1000 is the limit asked for when listing a single album.
        return fetchPhotos(albumId, 1000);
    }

    private ArrayList<PhotoModel> fetchPhotos(String albumId, int limit)
    {
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("%s/photos", albumId));
        Bundle parameters = new Bundle();
        // Only the images field is requested, which is all the loop below reads.
        parameters.putString("fields", "images");
        parameters.putString("limit", Integer.toString(limit));

        request.setParameters(parameters);

        GraphResponse response = request.executeAndWait();

        ArrayList<PhotoModel> result = new ArrayList<>();

        try
        {
            JSONObject jsonObject = response.getJSONObject();
            JSONArray dataArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < dataArray.length(); i++)
            {
                JSONObject photoEntry = dataArray.getJSONObject(i);
                JSONArray images = photoEntry.getJSONArray("images");

                PhotoModel newPhoto = new PhotoModel();

                // Only the first entry of images is used. A photo with an empty images array
                // throws JSONException, which ends the loop but keeps the earlier photos.
                JSONObject photoObject = images.getJSONObject(0);

                newPhoto.setSource(photoObject.getString("source"));

                result.add(newPhoto);
            }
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
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/albums");
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,count,name,picture");
        parameters.putString("limit", "1000");

        request.setParameters(parameters);

        GraphResponse response = request.executeAndWait();

        ArrayList<AlbumModel> result = new ArrayList<>();

        // On a Graph error the empty list is returned without reading the body.
        if (response.getError() == null)
        {
            JSONObject jsonObject = response.getJSONObject();

            try
            {
                JSONArray dataArray = jsonObject.getJSONArray("data");

                // org.json's getJSONArray throws rather than returning null when "data" is
                // missing, so that case lands in the catch.
                if (dataArray != null)
                {
                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        JSONObject albumObject = dataArray.getJSONObject(i);

                        AlbumModel newAlbum = new AlbumModel();

                        newAlbum.setId(albumObject.getString("id"));
                        newAlbum.setName(albumObject.getString("name"));
                        newAlbum.setPhotoCount(albumObject.getInt("count"));

                        // getJSONObject throws if "picture" is missing, so such an album ends the
                        // loop instead of being added without an image.
                        JSONObject pictureObject = albumObject.getJSONObject("picture");

                        if (pictureObject != null)
                        {
                            JSONObject dataObject = pictureObject.getJSONObject("data");

                            if (dataObject != null)
                                newAlbum.setImageUrl(dataObject.getString("url"));
                        }

                        result.add(newAlbum);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }
}
