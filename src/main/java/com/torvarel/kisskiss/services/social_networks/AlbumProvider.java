/*
 * Declares the album and photo queries that each social network implements, so AlbumService can
 * pick one implementation at run time.
 */
package com.torvarel.kisskiss.services.social_networks;

import com.torvarel.kisskiss.models.AlbumModel;
import com.torvarel.kisskiss.models.PhotoModel;

import java.util.ArrayList;

public interface AlbumProvider
{
    ArrayList<PhotoModel> getPhotos(int limit);
    ArrayList<PhotoModel> getPhotosInAlbum(String albumId);
    ArrayList<AlbumModel> getAlbums();
}
