// Stands for the Facebook SDK's Graph request: answers me/albums and {album}/photos in the Graph reply shape from stubs/data/albums.json.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import stubs.AlbumData;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters = new Bundle();

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Runs the request on this thread. */
    public GraphResponse executeAndWait() {
        if (accessToken == null)
            return new GraphResponse(null, new FacebookException("An active access token must be used"));
        try {
            String[] path = graphPath.split("/", 2);
            boolean me = path[0].equals("me");
            String edge = path.length > 1 ? path[1] : "";
            boolean known = me && (edge.equals("albums") || edge.equals("photos"));
            JSONArray albums = AlbumData.albums("facebook");
            JSONArray data = new JSONArray();
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = albums.getJSONObject(i);
                JSONArray photos = album.getJSONArray("photos");
                if (me && edge.equals("albums")) {
                    JSONObject item = new JSONObject().put("id", album.getString("id"))
                            .put("name", album.getString("name")).put("count", photos.length());
                    if (photos.length() > 0)
                        item.put("picture", new JSONObject().put("data", new JSONObject().put("url", AlbumData.url(photos.getString(0)))));
                    data.put(pick(item));
                } else if (edge.equals("photos") && (me || path[0].equals(album.getString("id")))) {
                    known = true;
                    for (int j = 0; j < photos.length(); j++) {
                        // Each photo gets one image with only "source", unlike the Graph API,
                        // which lists several sizes with their width and height.
                        JSONObject image = new JSONObject().put("source", AlbumData.url(photos.getString(j)));
                        data.put(pick(new JSONObject().put("id", album.getString("id") + "_" + j).put("images", new JSONArray().put(image))));
                    }
                }
            }
            if (!known)
                return new GraphResponse(null, new FacebookException("Unsupported get request: " + graphPath));
            int limit = Integer.parseInt(parameters.getString("limit", "25"));
            while (data.length() > limit)
                data.remove(data.length() - 1);
            return new GraphResponse(new JSONObject().put("data", data), null);
        } catch (IOException | JSONException | NumberFormatException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }

    /** Keeps "id" and the requested "fields". */
    private JSONObject pick(JSONObject item) throws JSONException {
        String fields = parameters.getString("fields");
        if (fields == null)
            return item;
        JSONObject result = new JSONObject().put("id", item.get("id"));
        for (String field : fields.split(","))
            if (item.has(field))
                result.put(field, item.get(field));
        return result;
    }
}
