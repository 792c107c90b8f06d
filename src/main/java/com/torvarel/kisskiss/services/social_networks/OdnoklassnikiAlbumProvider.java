/*
 * Reads albums and photos from Odnoklassniki through the SDK's request call. Jackson parses the
 * JSON into the Ok* models, which are then mapped onto the app's AlbumModel and PhotoModel.
 * fetchPhotos serves both the profile photos, with no album id, and a single album, sent as "aid",
 * taking each photo's largest image. getAlbums puts a personal-photos pseudo-album built by
 * createPersonalAlbum ahead of the real albums. The Context given to the constructor is used only
 * for that pseudo-album's name.
 */
package com.torvarel.kisskiss.services.social_networks;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.AlbumModel;
import com.torvarel.kisskiss.models.Odnoklassniki.OkAlbumModel;
import com.torvarel.kisskiss.models.Odnoklassniki.OkAlbumResponse;
import com.torvarel.kisskiss.models.Odnoklassniki.OkPhotoModel;
import com.torvarel.kisskiss.models.Odnoklassniki.OkPhotoResponse;
import com.torvarel.kisskiss.models.PhotoModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class OdnoklassnikiAlbumProvider implements AlbumProvider
{
    private Context context;

    public OdnoklassnikiAlbumProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public ArrayList<PhotoModel> getPhotos(int limit)
    {
        // An empty albumId makes fetchPhotos leave out "aid", matching the request
        // createPersonalAlbum uses to count personal photos.
        return fetchPhotos("", limit);
    }

    @Override
    public ArrayList<PhotoModel> getPhotosInAlbum(String albumId)
    {
        // 100 is the count asked for when listing a single album.
        return fetchPhotos(albumId, 100);
    }

    private ArrayList<PhotoModel> fetchPhotos(String albumId, int limit)
    {
        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("count", Integer.toString(limit));

        // Only a non-empty id adds "aid"; for example, "" from getPhotos sends just count.
        if (albumId != null && !TextUtils.isEmpty(albumId))
            parameters.put("aid", albumId);

        ArrayList<PhotoModel> result = new ArrayList<>();

        String response;
        ObjectMapper objectMapper;

        // A failed request yields an empty list, a failed parse yields null
        try
        {
            response = ru.ok.android.sdk.Odnoklassniki.getInstance().request("photos.getPhotos", parameters, "get");

            objectMapper = new ObjectMapper();
        }
        catch (IOException e)
        {
            return result;
        }

        try
        {
            OkPhotoResponse photoResponse = objectMapper.readValue(response, OkPhotoResponse.class);

            // A parsed response with no photos array leaves the list empty rather than null.
            if (photoResponse.getPhotos() != null)
            {
                for (OkPhotoModel item : photoResponse.getPhotos())
                {
                    PhotoModel newPhoto = new PhotoModel();

                    newPhoto.setSource(item.getLargestPhoto());

                    result.add(newPhoto);
                }
            }
        }
        catch (IOException e)
        {
            result = null;
        }

        return result;
    }

    @Override
    public ArrayList<AlbumModel> getAlbums()
    {
        // The list is created before the request, so an IOException from the SDK returns it empty,
        // without even the personal album.
        ArrayList<AlbumModel> result = new ArrayList<>();

        HashMap<String, String> parameters = new HashMap<>();

        // The fields ask for the album id, title, photo count and main photo, plus a range of
        // photo sizes for that main photo.
        parameters.put("fields", "album.aid,album.title,album.photos_count,album.MAIN_PHOTO,photo.pic1024max,photo.pic1024x768,photo.pic640x480,photo.pic320min,photo.pic240min,photo.pic190x190,photo.pic180min,photo.pic176x176,photo.pic160x120");

        try
        {
            String response = ru.ok.android.sdk.Odnoklassniki.getInstance().request("photos.getAlbums", parameters, "get");

            OkAlbumResponse albumResponse = parseAlbumResponse(response);

            // The personal photos pseudo-album always comes first
            AlbumModel personalPhotos = createPersonalAlbum();

            // createPersonalAlbum returns null when its response does not parse, and that null is
            // still added as the first element.
            result.add(personalPhotos);

            // parseAlbumResponse gives null on bad JSON, and then only the personal album is
            // returned.
            if (albumResponse != null && albumResponse.getAlbums() != null)
            {
                for (OkAlbumModel item : albumResponse.getAlbums())
                {
                    AlbumModel newAlbum = new AlbumModel();

                    newAlbum.setId(item.getAid());
                    newAlbum.setName(item.getTitle());
                    newAlbum.setPhotoCount(item.getPhotosCount());

                    if (item.getMainPhoto() != null)
                        newAlbum.setImageUrl(item.getMainPhoto().getLargestPhoto());

                    result.add(newAlbum);
                }
            }
        }
        catch (IOException e)
        {
        }

        return result;
    }

    /**
     * Builds the pseudo-album from a photos.getPhotos call without "aid" that asks for one photo:
     * that photo gives the cover, and detectTotalCount fills the photo count. On a request error
     * the album is returned with its name only; on a parse error it returns null.
     */
    private AlbumModel createPersonalAlbum()
    {
        HashMap<String, String> photoParams = new HashMap<>();

        photoParams.put("count", "1");
        photoParams.put("detectTotalCount", "true");

        AlbumModel result = new AlbumModel();
        result.setName(context.getString(R.string.personal_photos));

        String photosResponse;
        ObjectMapper objectMapper;

        try
        {
            photosResponse = ru.ok.android.sdk.Odnoklassniki.getInstance().request("photos.getPhotos", photoParams, "get");

            objectMapper = new ObjectMapper();
        }
        catch (IOException e)
        {
            return result;
        }

        try
        {
            OkPhotoResponse okPhotoResponse = objectMapper.readValue(photosResponse, OkPhotoResponse.class);

            result.setPhotoCount(okPhotoResponse.getTotalCount());

            if (okPhotoResponse.getPhotos() != null && okPhotoResponse.getPhotos().size() > 0)
                result.setImageUrl(okPhotoResponse.getPhotos().get(0).getLargestPhoto());

        }
        catch (IOException e)
        {
            result = null;
        }

        return result;
    }

    /**
     * Jackson failures give null instead of throwing, so getAlbums can still return the personal
     * album.
     */
    private OkAlbumResponse parseAlbumResponse(String response)
    {
        OkAlbumResponse result = null;
        ObjectMapper objectMapper = new ObjectMapper();

        try
        {
            result = objectMapper.readValue(response, OkAlbumResponse.class);
        }
        catch (IOException e)
        {
        }

        return result;
    }
}
