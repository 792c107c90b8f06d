// Stands for the photo albums the Facebook, VK and Odnoklassniki accounts hold: read from stubs/data/albums.json.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The file is named by the system property "stubs.albums" (default stubs/data/albums.json, relative to the
 * working directory) and read on every request. Photo URLs are imageBase + "/images/" + file.
 */
public class AlbumData {
    private static String imageBase = "http://localhost:8080";

    public static void setImageBase(String base) {
        imageBase = base;
    }

    public static String url(String file) {
        return imageBase + "/images/" + file;
    }

    /** The albums of one network: objects with "id", "name", "photos" (file names) and, for VK system albums, "system". */
    public static JSONArray albums(String network) throws IOException, JSONException {
        String path = System.getProperty("stubs.albums", "stubs/data/albums.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getJSONArray(network);
    }
}
