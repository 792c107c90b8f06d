/*
 * Tests adding a profile photo from a network album. addFromAlbum opens the profile screen with
 * MyProfileTest's helpers, taps the strip's add cell, and picks an album and then a photo on
 * MyProfileAlbumsActivity. It then hands that screen's result back to the profile screen by hand
 * before checking the server and the strip. useAlbums sets the albums each network answers with
 * through the stubs.albums system property, which the @After method clears. list, item and title
 * read the RecyclerView, which shows the albums first and then one album's photos.
 */
package com.torvarel.kisskiss.my_profile;

import static com.torvarel.kisskiss.my_profile.MyProfileTest.call;
import static com.torvarel.kisskiss.my_profile.MyProfileTest.open;
import static com.torvarel.kisskiss.my_profile.MyProfileTest.strip;
import static com.torvarel.kisskiss.my_profile.MyProfileTest.stripPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torvarel.kisskiss.AppTest;
import com.torvarel.kisskiss.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.SignInActivity;

public class AlbumsTest extends AppTest {
    @Test
    public void addsTheFirstPhotoFromAFacebookAlbumAsTheMainOne() {
        // Overwrites the server's photos with an empty list, so the added photo becomes the main
        // one whose colour is checked.
        call(server, "fb", "fb-boris", "POST", "photos/batch?overrideAll=true", "[]");
        MyProfileActivity profile = addFromAlbum(R.id.fb_login_button, "fb", "fb-boris", 1, "Friends", 0, "elena-1.png");
        assertEquals(0xFFE6A03C, MyProfileTest.mainImageColor(profile)); // elena-1
    }

    @Test
    public void addsAPhotoFromAVkAlbum() {
        addFromAlbum(R.id.vk_login_button, "vk", "vk-anna", 1, "Travel", 0, "elena-2.png");
    }

    @Test
    public void addsAPhotoFromAnOdnoklassnikiAlbum() {
        addFromAlbum(R.id.ok_login_button, "ok", "ok-vera", 1, "Holidays", 2, "boris-1.png");
    }

    @Test
    public void asksForSignInWhenTheSessionIsGone() {
        MyProfileActivity profile = open(R.id.ok_login_button, "ok-vera");
        // After this keep call, the albums screen first goes through a sign-in that answerSignIn
        // answers. Only then do its three albums load.
        SignInActivity.keep("odnoklassniki", null);
        MyProfileAlbumsActivity albums = openAlbums(profile);
        answerSignIn(albums);
        pump(() -> list(albums).getAdapter().getItemCount() == 3);
        assertEquals("Personal photos", title(albums, 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keepsTheAlbumsReadBeforeAnEntryThatDoesNotParse() throws Exception {
        // VK answers an album without photos without a cover (thumb_src), which VkAlbumProvider fails to read.
        useAlbums("{\"vk\": [{\"id\": 1, \"name\": \"Travel\", \"photos\": [\"boris-2.png\"]},"
                + " {\"id\": 2, \"name\": \"Empty\", \"photos\": []}, {\"id\": 3, \"name\": \"Home\", \"photos\": [\"vera-1.png\"]}]}");
        MyProfileAlbumsActivity albums = openAlbums(open(R.id.vk_login_button, "vk-anna"));
        pump(() -> list(albums).getAdapter().getItemCount() > 0);
        // Only the album before the failing entry is kept; the one after it is lost as well.
        assertEquals(1, list(albums).getAdapter().getItemCount());
        assertEquals("Travel", title(albums, 0));
    }

    @Test
    public void aRowShowingACoverKeepsNoneWhenRecycledForAnAlbumWithout() throws Exception {
        useAlbums("{\"odnoklassniki\": [{\"id\": \"\", \"name\": \"Personal\", \"photos\": [\"vera-1.png\"]},"
                + " {\"id\": \"7\", \"name\": \"Empty\", \"photos\": []}]}");
        MyProfileAlbumsActivity albums = openAlbums(open(R.id.ok_login_button, "ok-vera"));
        pump(() -> list(albums).getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder row = list(albums).findViewHolderForAdapterPosition(0);
        ImageView cover = row.itemView.findViewById(R.id.album_image);
        // The cover loads asynchronously, so the row is only rebound once it shows a picture.
        pump(() -> cover.getDrawable() != null);

        list(albums).getAdapter().bindViewHolder(row, 1); // as when the list scrolls
        assertNull(cover.getDrawable());
    }

    /** Has the networks' stand-ins answer with these albums in place of the default ones. */
    private static void useAlbums(String json) throws IOException {
        Path file = Files.createTempFile("albums", ".json");
        // The file is removed when the JVM exits. Because the property points the album answers at
        // this file, this must run before the albums screen opens.
        file.toFile().deleteOnExit();
        Files.writeString(file, json);
        System.setProperty("stubs.albums", file.toString());
    }

    @After
    public void defaultAlbums() {
        System.clearProperty("stubs.albums");
    }

    private MyProfileActivity addFromAlbum(int button, String type, String token, int album, String albumName, int photo, String file) {
        MyProfileActivity profile = open(button, token);
        MyProfileAlbumsActivity albums = openAlbums(profile);
        // Waits until the list holds the album's index, then clicks it, which swaps the adapter to
        // a PhotoAdapter for that album's photos.
        pump(() -> list(albums).getAdapter().getItemCount() > album);
        assertEquals(albumName, title(albums, album));
        item(albums, album).performClick();
        pump(() -> list(albums).getAdapter() instanceof PhotoAdapter && list(albums).getAdapter().getItemCount() > photo);
        item(albums, photo).performClick();
        pump(albums::isFinishing);
        // Robolectric does not route the result back by itself. So the pending request is taken,
        // and the albums screen's result code and intent are delivered to the profile screen.
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(request.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());

        JsonNode photos = call(server, type, token, "GET", "user/profile", null).path("photos");
        // The added photo is the last one in the server's list. For example, with 3 photos the
        // strip shows 2 after the main one plus the add cell, 3 in all, matching the photo count.
        assertTrue(photos.get(photos.size() - 1).path("source").asText().endsWith("/images/" + file));
        // The strip holds the photos after the main one, and the add cell.
        assertEquals(photos.size(), strip(profile).getAdapter().getItemCount());
        return profile;
    }

    /** Taps the strip's add cell and opens the screen it asks for. */
    private static MyProfileAlbumsActivity openAlbums(MyProfileActivity profile) {
        // The add cell is the strip's last item. The request is only peeked, leaving it queued for
        // addFromAlbum to take when it delivers the result.
        stripPhoto(profile, strip(profile).getAdapter().getItemCount() - 1).findViewById(R.id.add_photo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).peekNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        return Robolectric.buildActivity(MyProfileAlbumsActivity.class, request.intent).setup().get();
    }

    private static RecyclerView list(Activity albums) {
        // The list is the fragment container's first child, whether the albums fragment or the
        // photos fragment is showing.
        return (RecyclerView) ((ViewGroup) albums.findViewById(R.id.fragment_container)).getChildAt(0);
    }

    private static View item(Activity albums, int position) {
        // Waits until the row at that position is laid out, so a position that is never laid out
        // leaves this waiting.
        pump(() -> list(albums).findViewHolderForAdapterPosition(position) != null);
        return list(albums).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Activity albums, int position) {
        return ((TextView) item(albums, position).findViewById(R.id.album_title)).getText().toString();
    }
}
