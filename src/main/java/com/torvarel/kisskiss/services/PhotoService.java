/*
 * Adds, deletes and reorders the user's photos on the server, and reports each result to a
 * ResultReceiver from the intent with code 1 or 3. Adding posts a photo source and returns the
 * created PhotoModel. Deleting and reordering return the server's full photo list. When that list
 * parses, it replaces the photos on the profile cached in FlirtApplication before the receiver is
 * told. Only the reorder path allows the receiver to be absent. The other paths call send on it
 * directly.
 */
package com.torvarel.kisskiss.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvarel.kisskiss.ApiClient;
import com.torvarel.kisskiss.FlirtApplication;
import com.torvarel.kisskiss.models.PhotoModel;

import java.util.ArrayList;

public class PhotoService extends IntentService {
    public PhotoService() {
        super(PhotoService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        switch (intent.getAction()) {
            case "action_add_photo":
                addPhoto(intent);
                break;
            case "action_delete_photo":
                deletePhoto(intent);
                break;
            case "action_swap_photos":
                swapPhotos(intent);
                break;
        }
    }

    private void addPhoto(Intent intent) {
        // The receiver extra is required here, because both outcomes call send on it without a
        // null check.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");
        String photoSource = intent.getStringExtra("param_photo_source");

        RequestParams requestParams = new RequestParams();
        requestParams.add("source", photoSource);

        ApiClient.post("photos", requestParams, new BaseJsonHttpResponseHandler<PhotoModel>() {
            @Override
            protected PhotoModel parseResponse(String rawJsonData, boolean isFailure) {
                return parseAddedPhoto(rawJsonData, isFailure);
            }

            // This parser does not check isFailure. Any parse error yields null, which
            // deliverAddedPhoto reports as code 3.
            protected PhotoModel parseAddedPhoto(String rawJsonData, boolean isFailure) {
                PhotoModel photoModel = null;
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    photoModel = objectMapper.readValue(rawJsonData, PhotoModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return photoModel;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, PhotoModel response) {
                deliverAddedPhoto(statusCode, headers, rawJsonResponse, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, PhotoModel errorResponse) {
                onAddPhotoError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            // addedPhoto is null when the body did not parse, and the receiver then gets code 3.
            public void deliverAddedPhoto(int statusCode, Header[] headers, String rawJsonResponse, PhotoModel addedPhoto) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("param_photo_model", addedPhoto);
                receiver.send(addedPhoto != null ? 1 : 3, bundle);
            }

            public void onAddPhotoError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, PhotoModel errorResponse) {
                // The failure result carries no bundle, so the receiver gets no photo to read.
                receiver.send(3, null);
            }
        });
    }

    private void deletePhoto(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");
        // With the -1 default, no request is made and the receiver is never called.
        int photoId = intent.getIntExtra("param_photo_id", -1);

        if (photoId != -1) {
            String url = String.format("photos/%d", photoId);
            ApiClient.deleteSync(url, null, new BaseJsonHttpResponseHandler<ArrayList<PhotoModel>>() {
                @Override
                protected ArrayList<PhotoModel> parseResponse(String rawJsonData, boolean isFailure) {
                    return parseRemainingPhotos(rawJsonData, isFailure);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, ArrayList<PhotoModel> response) {
                    deliverRemainingPhotos(statusCode, headers, rawJsonResponse, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ArrayList<PhotoModel> errorResponse) {
                    onRemainingPhotosError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }

                protected ArrayList<PhotoModel> parseRemainingPhotos(String rawJsonData, boolean isFailure) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    ArrayList<PhotoModel> remainingPhotos = null;
                    try {
                        // Jackson is asked for an ArrayList explicitly, so the result matches the
                        // handler's type and putParcelableArrayList.
                        remainingPhotos = objectMapper.readValue(rawJsonData, objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, PhotoModel.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return remainingPhotos;
                }

                // The cached profile list is replaced before the receiver is told, so a receiver
                // that reads the profile sees the new list. A null list from an unparsable body
                // keeps the cached list and is sent as code 3.
                public void deliverRemainingPhotos(int statusCode, Header[] headers, String rawJsonResponse, ArrayList<PhotoModel> responses) {
                    if (responses != null) ((FlirtApplication)getApplication()).getProfile().setPhotos(responses);

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("param_photo_model_list", responses);
                    receiver.send(responses != null ? 1 : 3, bundle);
                }

                public void onRemainingPhotosError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ArrayList<PhotoModel> errorResponse) {
                    receiver.send(3, null);
                }
            });
        }
    }

    /**
     * Both the photo id and the new order are required. If either is missing, nothing is sent and
     * the receiver is not called.
     */
    private void swapPhotos(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");
        int photoId = intent.getIntExtra("param_photo_id", -1);
        int order = intent.getIntExtra("param_photo_order", -1);

        if (photoId != -1 && order != -1) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("order", order);
            requestParams.put("updateOthers", false);

            // The same path as delete, for example "photos/7", but sent as a PUT with the order
            // parameters.
            String url = String.format("photos/%d", photoId);
            ApiClient.put(url, requestParams, new BaseJsonHttpResponseHandler<ArrayList<PhotoModel>>() {
                @Override
                protected ArrayList<PhotoModel> parseResponse(String rawJsonData, boolean isFailure) {
                    return parseSwappedPhotos(rawJsonData, isFailure);
                }

                protected ArrayList<PhotoModel> parseSwappedPhotos(String rawJsonData, boolean isFailure) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    ArrayList<PhotoModel> swappedPhotos = null;
                    try {
                        swappedPhotos = objectMapper.readValue(rawJsonData, objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, PhotoModel.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return swappedPhotos;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, ArrayList<PhotoModel> response) {
                    storeSwappedPhotos(statusCode, headers, rawJsonResponse, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ArrayList<PhotoModel> errorResponse) {
                    onSwapPhotosError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }

                // This replaces the list the same way as delete and then notifies the caller, but
                // skips the notification when no receiver was passed.
                public void storeSwappedPhotos(int statusCode, Header[] headers, String rawJsonResponse, ArrayList<PhotoModel> responses) {
                    if (responses != null) ((FlirtApplication)getApplication()).getProfile().setPhotos(responses);

                    if (receiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("param_photo_model_list", responses);
                        receiver.send(responses != null ? 1 : 3, bundle);
                    }
                }

                public void onSwapPhotosError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ArrayList<PhotoModel> errorResponse) {
                    // With no receiver, a failure goes unreported.
                    if (receiver != null) receiver.send(3, null);
                }
            });
        }
    }
}
