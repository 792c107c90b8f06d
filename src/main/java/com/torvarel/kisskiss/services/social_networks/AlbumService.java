/*
 * Serves album and photo requests for whichever social network the application reports, on the
 * IntentService worker thread. onHandleIntent first builds an AlbumProvider from
 * FlirtApplication.getProvider and then dispatches on the action. The album list and photo list
 * actions fetch from the provider and return the list in a bundle with code 1. The upload action
 * asks the provider for 10 photos and posts their source URLs to "photos/batch". Replies go to the
 * ResultReceiver under "receiver_tag": 1 for success and 3 for a failed upload.
 */
package com.torvarel.kisskiss.services.social_networks;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.torvarel.kisskiss.ApiClient;
import com.torvarel.kisskiss.FlirtApplication;
import com.torvarel.kisskiss.models.PhotoModel;
import com.torvarel.kisskiss.models.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumService extends IntentService
{
    public AlbumService()
    {
        super(AlbumService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");

        AlbumProvider provider = createAlbumProvider();

        // With no provider or no receiver the action switch is skipped and no reply is sent, so a
        // caller that omits the receiver never hears back.
        if (provider != null && receiver != null)
        {
            String action = intent.getAction();

            Bundle bundle;

            switch (action)
            {
                case "action_get_album_list":
                    bundle = new Bundle();

                    bundle.putParcelableArrayList("result_albums", provider.getAlbums());

                    receiver.send(1, bundle);
                    break;

                case "action_get_photo_list":
                    bundle = new Bundle();

                    String albumId = intent.getStringExtra("param_album_id");

                    // The provider's list is passed on as is. The Odnoklassniki provider returns
                    // null when parsing fails, and that null goes into the bundle under
                    // "result_photos" with code 1.
                    bundle.putParcelableArrayList("result_photos", provider.getPhotosInAlbum(albumId));

                    receiver.send(1, bundle);
                    break;

                case "action_upload_profile_photos":
                    uploadProfilePhotos(receiver, provider);
                    break;

                default:
                    break;
            }
        }
    }

    private void uploadProfilePhotos(final ResultReceiver receiver, AlbumProvider provider)
    {
        // 10 is the photo count asked of the provider for the profile upload. A null or empty list
        // skips the network and is reported as success.
        final ArrayList<PhotoModel> profilePhotos = provider.getPhotos(10);

        if (profilePhotos != null && profilePhotos.size() > 0)
        {
            // Each photo becomes a one-entry map, so two photos give a JSON body like
            // [{"source":"a"},{"source":"b"}].
            ArrayList<Map<String, String>> photoSources = new ArrayList<>();

            for (PhotoModel photo : profilePhotos)
            {
                Map<String, String> photoEntry = new HashMap<>();

                photoEntry.put("source", photo.getSource());

                photoSources.add(photoEntry);
            }

            // The String.format always yields "photos/batch?overrideAll=true".
            ApiClient.postJsonSync(String.format("photos/batch?overrideAll=%s", "true"), photoSources, new BaseJsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response)
                {
                    handleUploadSuccess(statusCode, headers, rawJsonResponse, (ArrayList<PhotoModel>) response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, String rawJsonData, Object errorResponse)
                {
                    handleUploadFailure(statusCode, headers, e, rawJsonData, (ArrayList<PhotoModel>) errorResponse);
                }

                // The parsed list arrives as the response argument of onSuccess and onFailure,
                // which is why those casts hold; neither reply uses it.
                @Override
                protected Object parseResponse(String rawJsonData, boolean isFailure)
                {
                    return parsePhotos(rawJsonData, isFailure);
                }

                public void handleUploadSuccess(int statusCode, Header[] headers, String rawJsonData, ArrayList<PhotoModel> parsedResponse)
                {
                    // onHandleIntent already checked that receiver is non-null, so on this path
                    // these checks always pass.
                    if (receiver != null)
                        receiver.send(1, null);
                }

                public void handleUploadFailure(int statusCode, Header[] headers, Throwable e, String rawJsonData, ArrayList<PhotoModel> parsedResponse)
                {
                    if (receiver != null)
                        receiver.send(3, null);
                }

                protected ArrayList<PhotoModel> parsePhotos(String rawJsonData, boolean isFailure)
                {
                    ObjectMapper objectMapper = new ObjectMapper();
                    ArrayList<PhotoModel> result = null;

                    try
                    {
                        // constructCollectionType gives Jackson the element type that
                        // ArrayList.class alone loses to erasure, so elements come back as
                        // PhotoModel rather than maps.
                        result = objectMapper.readValue(rawJsonData, objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, PhotoModel.class));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    return result;
                }
            });
        }
        else
        {
            // There are no photos, pass it as success
            receiver.send(1, null);
        }
    }

    /**
     * Maps the application's Provider value to an implementation; a value outside the three cases
     * leaves null, so onHandleIntent does nothing. If getProvider returns null, the enum switch
     * throws NullPointerException. Only the Odnoklassniki provider gets a Context.
     */
    private AlbumProvider createAlbumProvider()
    {
        FlirtApplication flirtApplication = (FlirtApplication) getApplication();
        Provider provider = flirtApplication.getProvider();

        AlbumProvider albumProvider = null;

        switch (provider)
        {
            case Odnoklassniki:
                albumProvider = new OdnoklassnikiAlbumProvider(getApplicationContext());
                break;

            case Facebook:
                albumProvider = new FacebookAlbumProvider();
                break;

            case VKontakte:
                albumProvider = new VkAlbumProvider();
                break;
        }

        return albumProvider;
    }
}
