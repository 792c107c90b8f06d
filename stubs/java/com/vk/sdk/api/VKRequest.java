// Stands for the VK SDK's API request: answers photos.get and photos.getAlbums in VK's reply shape from stubs/data/albums.json.
package com.vk.sdk.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import stubs.AlbumData;
import stubs.SignInActivity;

public class VKRequest {
    private final String method;
    private final VKParameters parameters;

    /** The request listener; each member does nothing unless overridden. */
    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }

    public VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    /** Runs the request on this thread and calls the listener. */
    public void executeWithListener(VKRequestListener listener) {
        // Unlike the VK SDK, this runs the request synchronously on the calling thread and calls
        // the listener before returning; attemptFailed is never called.
        if (SignInActivity.session("vk") == null) {
            listener.onError(new VKError(5, "User authorization failed"));
            return;
        }
        try {
            JSONArray albums = AlbumData.albums("vk");
            JSONArray items = new JSONArray();
            int count;
            // Offset and count are ignored here, so every album that passes the filter is
            // returned.
            if (method.equals("photos.getAlbums")) {
                for (int i = 0; i < albums.length(); i++) {
                    JSONObject album = albums.getJSONObject(i);
                    JSONArray photos = album.getJSONArray("photos");
                    if (album.has("system") && !"1".equals(param("need_system")))
                        continue;
                    JSONObject item = new JSONObject().put("id", album.getInt("id"))
                            .put("title", album.getString("name")).put("size", photos.length());
                    if ("1".equals(param("need_covers")) && photos.length() > 0)
                        item.put("thumb_src", AlbumData.url(photos.getString(0)));
                    items.put(item);
                }
                count = items.length();
            } else if (method.equals("photos.get")) {
                JSONObject album = null;
                for (int i = 0; i < albums.length(); i++) {
                    JSONObject candidate = albums.getJSONObject(i);
                    if (candidate.optString("id").equals(param("album_id")) || candidate.optString("system").equals(param("album_id")))
                        album = candidate;
                }
                if (album == null) {
                    listener.onError(new VKError(200, "Access denied"));
                    return;
                }
                JSONArray photos = album.getJSONArray("photos");
                count = photos.length();
                // Offset is ignored, so paging always starts at the first (or, with rev, the last)
                // photo.
                int limit = param("count") != null ? Integer.parseInt(param("count")) : 50;
                boolean reverse = "1".equals(param("rev"));
                for (int i = 0; i < count && i < limit; i++) {
                    int index = reverse ? count - 1 - i : i;
                    String url = AlbumData.url(photos.getString(index));
                    // photo_130 and photo_604 hold the same URL, unlike VK, which gives different
                    // sizes.
                    items.put(new JSONObject().put("id", Math.abs(album.getInt("id")) * 1000 + index)
                            .put("album_id", album.getInt("id")).put("photo_130", url).put("photo_604", url));
                }
            } else {
                listener.onError(new VKError(3, "Unknown method passed"));
                return;
            }
            listener.onComplete(new VKResponse(new JSONObject().put("response", new JSONObject().put("count", count).put("items", items))));
        } catch (IOException | JSONException | NumberFormatException ex) {
            listener.onError(new VKError(VKError.VK_API_ERROR, ex.getMessage()));
        }
    }

    private String param(String name) {
        Object value = parameters.get(name);
        return value != null ? value.toString() : null;
    }
}
