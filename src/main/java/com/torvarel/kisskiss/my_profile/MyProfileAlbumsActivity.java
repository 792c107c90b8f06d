/*
 * Lets the user pick a photo from a social network album and add it to their profile. The album
 * list fragment comes first; picking an album swaps in the photo grid on the back stack. Picking a
 * photo starts PhotoService, and on success the returned photo is appended to the application's
 * profile and the activity finishes with RESULT_OK. When a fragment finds no session it calls
 * startLogin for the application's provider; each SDK's callback ends in onLoginSucceeded or
 * onLoginFailed, and success refreshes whichever fragment last registered through
 * setAlbumListener. One loading dialog covers both login and upload.
 */
package com.torvarel.kisskiss.my_profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torvarel.kisskiss.FlirtApplication;
import com.torvarel.kisskiss.LoadingDialog;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.models.AlbumModel;
import com.torvarel.kisskiss.models.PhotoModel;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.services.PhotoService;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Arrays;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

public class MyProfileAlbumsActivity extends AppCompatActivity
        implements MyProfileAlbumsFragment.OnAlbumSelectedListener,
        MyProfilePhotoFragment.OnPhotoSelectedListener {

    private ProfileModel profile = null;
    private AddPhotoResultReceiver addPhotoReceiver;

    private Dialog progressDialog = null;

    private CallbackManager callbackManager;
    /**
     * Set by whichever fragment last created its view. After moving to the photo grid, a login
     * success therefore reloads photos rather than albums.
     */
    private RefreshListener albumListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile_albums);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_activity_albums));

        // Added only on a fresh start, because the manager restores it after recreation. A column
        // count of 1 gives a vertical list with dividers.
        if (savedInstanceState == null) {
            // Add the album list fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MyProfileAlbumsFragment.newInstance(1))
                    .commit();
        }

        // The Handler is made on the main thread, so upload results are handled on the UI thread.
        addPhotoReceiver = new AddPhotoResultReceiver(new Handler());
        progressDialog = new LoadingDialog(this);

        // This manager must receive onActivityResult, or the Facebook callbacks registered below
        // are never invoked.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginSucceeded();
                    }

                    @Override
                    public void onCancel() {
                        onLoginFailed();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        onLoginFailed();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While unbound, upload results are ignored by the receiver.
        addPhotoReceiver.setActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        addPhotoReceiver.setActivity(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * The common end of a successful login for all three providers. The refresh reloads the
     * current fragment's data now that a session exists.
     */
    private void onLoginSucceeded() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (albumListener != null) {
            albumListener.refresh();
        }
    }

    /**
     * Only closes the dialog. The fragment keeps whatever list it already shows.
     */
    private void onLoginFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A fresh listener is built for each result and passed to the Odnoklassniki SDK once it
     * recognises its own request code.
     */
    @NonNull
    private OkListener okCallback() {
        return new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                onLoginSucceeded();
            }

            @Override
            public void onError(String error) {
                onLoginFailed();
            }
        };
    }

    /**
     * Used by VKSdk.onActivityResult; both outcomes close the dialog through the shared handlers.
     */
    @NonNull
    private VKCallback<VKAccessToken> vkCallback() {
        return new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken accessToken) {
                onLoginSucceeded();
            }

            @Override
            public void onError(VKError error) {
                onLoginFailed();
            }
        };
    }

    @Override
    public void onAlbumSelected(AlbumModel album) {
        // addToBackStack makes back return from the photo grid to the album list before it leaves
        // the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, MyProfilePhotoFragment.newInstance(album.getId()))
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Let the Facebook, Odnoklassniki and VK SDKs handle their login results first.
        if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
            // Asked only if Facebook did not take the result. VK is tried only when the request
            // code is not Odnoklassniki's, and only results that neither handles reach the
            // superclass.
            if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {
                Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, okCallback());
            } else if (!VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback())) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shows the dialog before opening the provider's login screen; onLoginSucceeded or
     * onLoginFailed dismisses it. A provider value not listed here starts nothing.
     */
    public void startLogin() {

        FlirtApplication application = (FlirtApplication) getApplication();
        switch (application.getProvider()) {
            case Facebook:
                if (progressDialog != null) {
                    progressDialog.show();
                }

                // The requested read permissions include user_photos, which the album and photo
                // lists depend on.
                LoginManager.getInstance().logInWithReadPermissions(this,
                        Arrays.asList("public_profile", "user_photos", "user_friends", "user_birthday", "user_about_me"));
                break;
            case VKontakte:
                if (progressDialog != null) {
                    progressDialog.show();
                }

                VKSdk.login(this, "photos", "friends", "offline");
                break;

            case Odnoklassniki:
                if (progressDialog != null) {
                    progressDialog.show();
                }

                Odnoklassniki.getInstance()
                        .requestAuthorization(this, String.format("okauth://ok%s", getString(R.string.ok_app_id)),
                                OkAuthType.ANY,
                                "VALUABLE_ACCESS",
                                "LONG_ACCESS_TOKEN",
                                "PHOTO_CONTENT");

                break;
        }
    }

    public void setAlbumListener(RefreshListener albumListener) {
        this.albumListener = albumListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                navigateUp();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Hides the keyboard when a view has focus, then acts like back, so up also pops the photo
     * grid first.
     */
    public void navigateUp() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();

        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        onBackPressed();
    }

    @Override
    public void onPhotoSelected(PhotoModel photo) {

        // Dismissed again by onPhotoAdded or onPhotoAddFailed when the service answers.
        progressDialog.show();

        Intent service = new Intent(this, PhotoService.class);
        service.setAction("action_add_photo");
        // Only the photo's source is sent. The service returns the resulting profile photo under
        // param_photo_model.
        service.putExtra("param_photo_source", photo.getSource());
        service.putExtra("receiver_tag", addPhotoReceiver);
        startService(service);
    }

    private class AddPhotoResultReceiver extends ResultReceiver {

        MyProfileAlbumsActivity activity;

        public AddPhotoResultReceiver(Handler handler) {
            super(handler);
        }

        void setActivity(MyProfileAlbumsActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Ignored while no activity is bound or it is finishing. Code 1 means success and
            // carries the new photo, and any other code is a failure.
            if (activity != null && !activity.isFinishing()) {
                if (resultCode == 1) {
                    PhotoModel photo = resultData.getParcelable("param_photo_model");
                    onPhotoAdded(photo);
                } else {
                    onPhotoAddFailed();
                }
            }
        }
    }

    /**
     * Appends to the profile held by the application, so other screens see the photo without
     * reloading. RESULT_OK reports the addition to the activity that started this one.
     */
    private void onPhotoAdded(PhotoModel photo) {

        FlirtApplication application = (FlirtApplication) getApplication();
        if (application != null) {
            application.getProfile().getPhotos().add(photo);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * The activity stays on the photo grid so the user can choose again.
     */
    private void onPhotoAddFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
