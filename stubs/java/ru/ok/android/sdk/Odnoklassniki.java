// Stands for the Odnoklassniki SDK's client: sign-in through the sign-in stand-in, the token check, logout, and photos.getAlbums / photos.getPhotos answered in OK's reply shape from stubs/data/albums.json.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.ok.android.sdk.util.OkAuthType;
import stubs.AlbumData;
import stubs.SignInActivity;

public class Odnoklassniki {
    public static final int REQUEST_CODE = 22890;

    private static Odnoklassniki instance;

    /**
     * appId and appKey are ignored, and requestAuthorization ignores the redirect URI, auth type
     * and scopes.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appKey) {
        SignInActivity.init(context);
        instance = new Odnoklassniki();
        return instance;
    }

    public static Odnoklassniki getInstance() {
        return instance;
    }

    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        SignInActivity.start(activity, REQUEST_CODE);
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == REQUEST_CODE;
    }

    /** A cancelled sign-in is reported as an error, as OkListener has no cancel. */
    public void onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        // The token comes from the result intent's "token" extra, so no Odnoklassniki sign-in
        // takes place.
        if (resultCode == Activity.RESULT_OK) {
            String token = data.getStringExtra("token");
            SignInActivity.keep("odnoklassniki", token);
            listener.onSuccess(tokenJson(token));
        } else {
            listener.onError(resultCode == Activity.RESULT_CANCELED ? "canceled" : data.getStringExtra("error"));
        }
    }

    public void checkValidTokens(OkListener listener) {
        String token = SignInActivity.session("odnoklassniki");
        if (token != null)
            listener.onSuccess(tokenJson(token));
        else
            listener.onError("no valid token");
    }

    public void clearTokens() {
        SignInActivity.keep("odnoklassniki", null);
    }

    /** Calls an API method and returns its JSON reply. */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        // The reply is built from local album data on the calling thread, with no HTTP request.
        try {
            if (SignInActivity.session("odnoklassniki") == null)
                return error(102, "PARAM_SESSION_EXPIRED : Session expired");
            Set<String> fields = null;
            if (params.get("fields") != null) {
                fields = new HashSet<>();
                for (String field : params.get("fields").split(","))
                    fields.add(field.toLowerCase());
            }
            JSONArray albums = AlbumData.albums("odnoklassniki");
            JSONObject reply = new JSONObject();
            if (method.equals("photos.getAlbums")) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < albums.length(); i++) {
                    JSONObject album = albums.getJSONObject(i);
                    JSONArray photos = album.getJSONArray("photos");
                    if (album.getString("id").isEmpty())
                        continue;
                    JSONObject item = new JSONObject();
                    if (fields == null || fields.contains("album.aid"))
                        item.put("aid", album.getString("id"));
                    if (fields == null || fields.contains("album.title"))
                        item.put("title", album.getString("name"));
                    if (fields == null || fields.contains("album.photos_count"))
                        item.put("photos_count", photos.length());
                    if (fields != null && fields.contains("album.main_photo") && photos.length() > 0)
                        item.put("main_photo", photo(album, 0, fields));
                    list.put(item);
                }
                reply.put("albums", list).put("hasMore", false);
            } else if (method.equals("photos.getPhotos")) {
                String aid = params.get("aid") != null ? params.get("aid") : "";
                JSONObject album = null;
                for (int i = 0; i < albums.length(); i++)
                    if (albums.getJSONObject(i).getString("id").equals(aid))
                        album = albums.getJSONObject(i);
                if (album == null)
                    return error(300, "NOT_FOUND : album " + aid);
                int total = album.getJSONArray("photos").length();
                // Paging parameters such as an anchor are ignored, and no anchor is returned, so
                // even when hasMore is true a later page cannot be fetched; each call starts again
                // from the first photo.
                int count = params.get("count") != null ? Integer.parseInt(params.get("count")) : 20;
                JSONArray list = new JSONArray();
                for (int i = 0; i < total && i < count; i++)
                    list.put(photo(album, i, fields));
                reply.put("photos", list).put("hasMore", count < total);
                if ("true".equals(params.get("detectTotalCount")))
                    reply.put("totalCount", total);
            } else {
                return error(3, "METHOD : Method not found " + method);
            }
            return reply.toString();
        } catch (JSONException | NumberFormatException e) {
            throw new IOException(e);
        }
    }

    /** A photo with the requested photo.pic* sizes, else pic640x480. */
    private static JSONObject photo(JSONObject album, int index, Set<String> fields) throws JSONException {
        String url = AlbumData.url(album.getJSONArray("photos").getString(index));
        JSONObject photo = new JSONObject().put("id", album.getString("id") + index);
        if (fields != null)
            for (String field : fields)
                if (field.startsWith("photo.pic"))
                    photo.put(field.substring("photo.".length()), url);
        if (photo.length() == 1)
            photo.put("pic640x480", url);
        return photo;
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", message).toString();
    }

    private static JSONObject tokenJson(String token) {
        try {
            return new JSONObject().put("access_token", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
