/*
 * Launch activity that either resumes a known login or lets the user sign in with VK, Facebook or
 * Odnoklassniki, then opens MainActivity. Once Play Services hands over a registration ID,
 * verifyUser asks UserService whether the stored provider's user is valid; code 1 with a profile
 * leads to the gender dialog or straight to the main screen, code 2 resets the provider and shows
 * the login buttons, other codes an error. Each SDK login returns through onActivityResult, whose
 * callbacks pass the token to LoginService. LoginResultReceiver then runs verifyUser, first
 * uploading photos through AlbumService for a new VK user. The provider stored in FlirtApplication
 * is the shared state that decides each branch.
 */
package com.torvarel.kisskiss;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torvarel.kisskiss.gcm.RegistrationHelper;
import com.torvarel.kisskiss.session.AnalyticsHelper;
import com.torvarel.kisskiss.models.Gender;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.models.Provider;
import com.torvarel.kisskiss.services.LoginService;
import com.torvarel.kisskiss.services.ProfileService;
import com.torvarel.kisskiss.services.UserService;
import com.torvarel.kisskiss.services.social_networks.AlbumService;
import com.torvarel.kisskiss.slides.SlideItem;
import com.torvarel.kisskiss.slides.SlidePagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

public class SplashScreen extends AppCompatActivity {
    private static int SPLASH_DELAY_MS = 3000;

    /**
     * One receiver per kind of service call, each bound to this screen through a weak reference
     * that onPause clears and onResume restores.
     */
    private LoginResultReceiver loginReceiver;
    private ProfilePhotosResultReceiver profilePhotosReceiver;
    private VerifyUserResultReceiver verifyUserReceiver;
    private SlidePagerAdapter pagerAdapter;
    /**
     * A single loading dialog shared by every login and verify step; shown when a step starts and
     * dismissed by openMainScreen, handleVerifyResult, verifyUser or dismissLoginProgress.
     */
    private Dialog progressDialog = null;
    private CallbackManager callbackManager;
    /**
     * Set only by the registration listener; it stays null until Play Services delivers an ID, and
     * verifyUser sends it as it is.
     */
    private String deviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The Handlers are created in onCreate on the main thread, so service results reach
        // onReceiveResult there and may touch views and dialogs.
        loginReceiver = new LoginResultReceiver(new Handler(), this);
        profilePhotosReceiver = new ProfilePhotosResultReceiver(new Handler(), this);
        verifyUserReceiver = new VerifyUserResultReceiver(new Handler(), this);

        ImageButton vkLoginButton = (ImageButton)findViewById(R.id.vk_login_button);
        if (vkLoginButton != null) {
            vkLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithVk();
                }
            });
        }

        // Facebook
        callbackManager = CallbackManager.Factory.create();
        // Facebook results arrive through onActivityResult, which hands them to callbackManager;
        // only onSuccess continues to the server login.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginWithFacebookToken(loginResult.getAccessToken().getToken());
            }

            // A cancelled Facebook login leaves the screen as it was, with no error dialog.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                showLoginError();
            }
        });

        ImageButton fbLoginButton = (ImageButton)findViewById(R.id.fb_login_button);
        if (fbLoginButton != null) {
            fbLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithFacebook();
                }
            });
        }

        ImageButton okLoginButton = (ImageButton)findViewById(R.id.ok_login_button);
        if (okLoginButton != null) {
            okLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithOk();
                }
            });
        }

        TextView textView = (TextView) findViewById(R.id.tos);
        if (textView != null) {
            textView.setText(getText(R.string.terms_of_service));
            // LinkMovementMethod makes the links inside the terms text tappable.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        AnalyticsHelper.trackScreen(this, "Launch Screen");

        progressDialog = new LoadingDialog(this);

        // The user check waits for a registration ID, so verifyUser runs from here only after the
        // ID arrives.
        if (PlayServices.isAvailable(this)) {
            RegistrationHelper registrationHelper = new RegistrationHelper();
            registrationHelper.setRegistrationListener(new RegistrationHelper.RegistrationListener() {
                @Override
                public void onRegistrationIdReceived(String registrationId) {
                    deviceToken = registrationId;
                    // Shown here and dismissed by whichever verify outcome follows.
                    progressDialog.show();
                    verifyUser();
                }
            });
            registrationHelper.getRegistrationId();
        }

        setupTutorialSlider();
    }

    private void setupTutorialSlider() {
        // Pages appear in the order they are added, each with a title string and a drawable.
        List<SlideItem> slides = new ArrayList<SlideItem>();
        slides.add(new SlideItem(getString(R.string.splash_slider_title_0), R.drawable.splash_slider_00));
        slides.add(new SlideItem(getString(R.string.splash_slider_title_1), R.drawable.splash_slider_01));
        slides.add(new SlideItem(getString(R.string.splash_slider_title_2), R.drawable.splash_slider_02));
        slides.add(new SlideItem(getString(R.string.splash_slider_title_3), R.drawable.splash_slider_03));

        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(),slides);

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        if (pager != null) {
            pager.setAdapter(pagerAdapter);

            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            if (indicator != null) {
                indicator.setViewPager(pager);
                // With snap on, the indicator dot moves only when a page change completes rather
                // than following the drag.
                indicator.setSnap(true);
            }
        }
    }

    private void loginWithVk() {
        // Requests the photos, friends and offline scopes; the result comes back through
        // onActivityResult to the callback from createVkCallback.
        VKSdk.login(this, "photos", "friends", "offline");
    }

    private void loginWithFacebook() {
        // Read permissions only; the token reaches the FacebookCallback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","user_photos","user_friends", "user_birthday", "user_about_me"));
    }

    private void loginWithOk() {
        Odnoklassniki.getInstance().requestAuthorization(this, String.format("okauth://ok%s", getString(R.string.ok_app_id)), OkAuthType.ANY,
            "VALUABLE_ACCESS",
            "LONG_ACCESS_TOKEN",
            "PHOTO_CONTENT");
    }

    public void showLoginButtons() {
        // Reveals the slider and the login buttons; the Login Screen hit is tracked only when the
        // button group exists.
        View slider = findViewById(R.id.tutorSlider);
        if (slider != null) {
            slider.setVisibility(View.VISIBLE);
        }

        View loginButtons = findViewById(R.id.unregistered);
        if (loginButtons != null) {
            loginButtons.setVisibility(View.VISIBLE);
            AnalyticsHelper.trackScreen(this, "Login Screen");
        }
    }

    private void showGenderDialog(final ProfileModel profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SplashScreenDialog);
        builder.setTitle(getString(R.string.please_select_your_gender))
        .setItems(new String[]{getString(R.string.i_am_a_girl), getString(R.string.i_am_a_guy)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the girl option, so which 0 maps to Female and 1 to Male; the items
                // array and this mapping must keep the same order.
                Gender gender = which == 0 ? Gender.Female : Gender.Male;
                profile.setGender(gender);
                // The update goes to ProfileService with no receiver, and the main screen opens
                // right away without waiting for it.
                updateProfile(profile);
                openMainScreen(profile);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateProfile(ProfileModel profile) {
        Intent serviceIntent = new Intent(this, ProfileService.class);
        serviceIntent.setAction("action_update_profile");
        // Only the summary and the gender are sent.
        serviceIntent.putExtra("param_summary", profile.getSummary());
        serviceIntent.putExtra("param_gender", profile.getGender());

        startService(serviceIntent);
    }

    private void openMainScreen(ProfileModel profile) {
        // Caches the profile in the application and starts match updates before MainActivity is
        // started.
        FlirtApplication application = getFlirtApplication();
        if (application != null) {
            application.setProfile(profile);
            application.startMatchUpdates();
        }

        startActivity(new Intent(this, MainActivity.class));
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // finish removes the splash screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private FlirtApplication getFlirtApplication() {
        return (FlirtApplication) getApplication();
    }

    private void routeAfterProfile(ProfileModel profile) {
        // Gender.None means the profile has no gender yet, so the user must choose one before the
        // main screen opens.
        if (profile.getGender() == Gender.None) {
            showGenderDialog(profile);
        } else {
            openMainScreen(profile);
        }
    }

    /**
     * Called with true for verify code 2, which resets the provider to None and shows the login
     * buttons, and with false for failures, which show the error dialog and leave the stored
     * provider as it is.
     */
    private void handleVerifyResult(boolean success) {
        if (progressDialog != null){
            progressDialog.dismiss();
        }

        if (success) {
            getFlirtApplication().setProvider(Provider.None);

            showLoginButtons();
        } else {
            showLoginError();
        }
    }

    private void verifyUser(){
        // With no stored provider there is nothing to verify, so the login buttons appear without
        // a server call; otherwise UserService checks the user and replies to verifyUserReceiver.
        if (getFlirtApplication().getProvider() == Provider.None) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showLoginButtons();
        } else {
            Intent serviceIntent = new Intent(this, UserService.class);
            serviceIntent.setAction("action_verify_user");
            serviceIntent.putExtra("param_device_token", deviceToken);
            serviceIntent.putExtra("receiver_tag", verifyUserReceiver);

            startService(serviceIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds the receivers to this instance; onPause sets them to null, so a result delivered
        // while the screen is paused finds no screen and is dropped.
        loginReceiver.setReceiver(this);
        profilePhotosReceiver.setReceiver(this);
        verifyUserReceiver.setReceiver(this);

        PlayServices.isAvailable(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        profilePhotosReceiver.setReceiver(null);
        loginReceiver.setReceiver(null);
        verifyUserReceiver.setReceiver(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each SDK is offered the result in turn: Facebook's callbackManager first, then
        // Odnoklassniki if the request code is its OAuth request, then VK; only a result none of
        // them takes reaches the superclass.
        if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {

            if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {
                Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, createOkCallback());
            } else if (!VKSdk.onActivityResult(requestCode, resultCode, data, createVkCallback())) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void loginWithFacebookToken(String fbToken) {
        // The provider is stored before the request so handleLoginResult and verifyUser know which
        // network was used; dismissLoginProgress resets it when the login fails.
        getFlirtApplication().setProvider(Provider.Facebook);

        // Start and show progress bar
        if (progressDialog != null) {
            progressDialog.show();
        }

        Intent serviceIntent = new Intent(this, LoginService.class);
        serviceIntent.setAction("action_fb_login");
        serviceIntent.putExtra("param_fb_token", fbToken);
        // LoginService replies to loginReceiver, which sends success to handleLoginResult and
        // anything else to dismissLoginProgress.
        serviceIntent.putExtra("receiver_tag", loginReceiver);

        startService(serviceIntent);
    }

    private void loginWithOkToken(String okToken) {
        getFlirtApplication().setProvider(Provider.Odnoklassniki);

        // Start and show progress bar
        if (progressDialog != null) {
            progressDialog.show();
        }

        Intent serviceIntent = new Intent(this, LoginService.class);
        serviceIntent.setAction("action_ok_login");
        serviceIntent.putExtra("param_ok_token", okToken);
        serviceIntent.putExtra("receiver_tag", loginReceiver);

        startService(serviceIntent);
    }

    private void loginWithVkToken(String vkToken) {
        getFlirtApplication().setProvider(Provider.VKontakte);

        // Start and show progress bar
        if (progressDialog != null) {
            progressDialog.show();
        }

        Intent serviceIntent = new Intent(this, LoginService.class);
        serviceIntent.setAction("action_vk_login");
        serviceIntent.putExtra("param_vk_token", vkToken);
        serviceIntent.putExtra("receiver_tag", loginReceiver);

        startService(serviceIntent);
    }

    /**
     * Only a new VK user has profile photos uploaded first; every other successful login goes
     * straight to verifyUser.
     */
    private void handleLoginResult(boolean newUser){
        // Check if the user is new
        if (newUser && getFlirtApplication().getProvider() == Provider.VKontakte) {
            uploadProfilePhotos();
        } else {
            verifyUser();
        }
    }

    private void dismissLoginProgress() {
        // Resetting the provider makes a later verifyUser show the login buttons instead of
        // checking an unfinished login.
        getFlirtApplication().setProvider(Provider.None);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Holding the screen weakly lets a running service finish without keeping a destroyed activity
     * alive.
     */
    private class LoginResultReceiver extends ResultReceiver {
        private WeakReference<SplashScreen> screenRef = null;

        public LoginResultReceiver(Handler handler, SplashScreen screen) {
            super(handler);

            screenRef = new WeakReference<>(screen);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            SplashScreen screen = screenRef.get();
            // screenRef.get() is null after onPause detaches the screen or after it is collected;
            // a finishing screen is skipped too.
            if (screen != null && !screen.isFinishing()) {
                switch(resultCode) {
                    case 1:
                        boolean isNewUser = false;
                        // Code 1 is success, and a missing bundle counts as an existing user; any
                        // other code ends the login attempt.
                        if (resultData != null) {
                            isNewUser = resultData.getBoolean("param_is_new_user");
                        }

                        screen.handleLoginResult(isNewUser);
                        break;
                    default:
                        screen.dismissLoginProgress();
                        break;
                }
            }
        }

        public void setReceiver(SplashScreen screen) {
            screenRef = new WeakReference<>(screen);
        }
    }

    private void uploadProfilePhotos() {
        Intent serviceIntent = new Intent(this, AlbumService.class);
        serviceIntent.setAction("action_upload_profile_photos");
        // AlbumService reports to the photos receiver, which continues with verifyUser.
        serviceIntent.putExtra("receiver_tag", profilePhotosReceiver);

        startService(serviceIntent);
    }


    private class ProfilePhotosResultReceiver extends ResultReceiver {
        private WeakReference<SplashScreen> screenRef = null;

        public ProfilePhotosResultReceiver(Handler handler, SplashScreen screen) {
            super(handler);

            screenRef = new WeakReference<>(screen);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            SplashScreen screen = screenRef.get();
            if (screen != null && !screen.isFinishing()) {
                switch(resultCode) {
                    // Codes 1 and 3 both continue to verifyUser; any other code is ignored here.
                    case 1:
                        screen.verifyUserAfterPhotos();
                        break;
                    case 3:
                        screen.verifyUserAfterPhotos();
                        break;
                    default:
                        break;
                }
            }
        }

        public void setReceiver(SplashScreen screen) {
            screenRef = new WeakReference<>(screen);
        }
    }

    /**
     * Entry point from the photos receiver back into the common verify step.
     */
    private void verifyUserAfterPhotos() {
        verifyUser();
    }

    private class VerifyUserResultReceiver extends ResultReceiver {
        private WeakReference<SplashScreen> screenRef = null;

        public VerifyUserResultReceiver(Handler handler, SplashScreen screen) {
            super(handler);

            screenRef = new WeakReference<>(screen);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            SplashScreen screen = screenRef.get();
            if (screen != null && !screen.isFinishing()) {
                switch(resultCode) {
                    // Code 1 carries the profile used for routing, and a missing bundle is treated
                    // as a failure.
                    case 1:
                        if (resultData != null) {
                            ProfileModel profile = resultData.getParcelable("param_profile");
                            routeAfterProfile(profile);
                        } else {
                            handleVerifyResult(false);
                        }
                        break;
                    case 2:
                        handleVerifyResult(true);
                        break;
                    default:
                        handleVerifyResult(false);
                        break;
                }
            }
        }

        public void setReceiver(SplashScreen screen) {
            screenRef = new WeakReference<>(screen);
        }
    }

    private void showLoginError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SplashScreenErrorDialog);
        builder.setTitle(getString(R.string.sorry_an_error_occurred))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setMessage(getString(R.string.please_try_again));

        AlertDialog dialog = builder.create();
        // No dialog is shown for an activity that is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @NonNull
    private OkListener createOkCallback() {
        return new OkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The OK SDK result holds the token under access_token; a missing key is
                    // caught and logged, so no server login starts.
                    loginWithOkToken(jsonObject.getString("access_token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                showLoginError();
            }
        };
    }

    @NonNull
    private VKCallback<VKAccessToken> createVkCallback() {
        return new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken vkAccessToken) {
                // The token string goes to LoginService through loginWithVkToken.
                loginWithVkToken(vkAccessToken.accessToken);
            }

            @Override
            public void onError(VKError vkError) {
                showLoginError();
            }
        };
    }
}
