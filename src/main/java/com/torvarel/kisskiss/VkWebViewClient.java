/*
 * Drives the VK OAuth WebView: each page start shows the loading dialog, and finished pages on
 * oauth.vk.com hide it. shouldOverrideUrlLoading catches the redirect carrying parameters; an
 * access token is stored as the AppConfig session and the flow ends at once, while a code is sent
 * to the server's oauth/logincallback. On success, ProfileService refreshes the profile, and its
 * receiver stores it and then finishes. Finishing starts match updates, registers the device token
 * and replaces the host activity with MainActivity.
 */
package com.torvarel.kisskiss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvarel.kisskiss.session.DeviceRegistrar;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.services.ProfileService;

import java.lang.ref.WeakReference;

/**
 * Follows the VK OAuth pages and completes the login when the redirect back to getVkRedirectUrl
 * appears.
 */
public class VkWebViewClient extends WebViewClient {
	private Activity activity = null;
	private Dialog loadingDialog = null;
	/**
	 * Registration ID handed to DeviceRegistrar when authorization finishes;
	 * VkRegistrationActivity supplies an empty string when its intent has none.
	 */
	private String deviceToken;

	public VkWebViewClient(Activity activity, String deviceToken) {
		this.activity = activity;
		this.loadingDialog = new LoadingDialog(activity);
		this.deviceToken = deviceToken;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		loadingDialog.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// Only pages under oauth.vk.com hide the dialog; a finished page from any other host
		// leaves it showing.
		if (url.startsWith("https://oauth.vk.com")) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// true tells the WebView not to load the URL itself; only the final branch lets it load.
		boolean result = true;
		// The length check passes over a bare redirect URL with no parameters, which then falls
		// through to the later checks.
		if (url.startsWith(AppConfig.INSTANCE.getVkRedirectUrl())
				&& url.length() > AppConfig.INSTANCE.getVkRedirectUrl().length()) {
			// Replace first # with ? to make parsing URL parameters easier
			int index = url.indexOf('#');
			// Example: "<redirect>#access_token=abc&user_id=5" becomes
			// "<redirect>?access_token=abc&user_id=5", so getQueryParameter can read the fields VK
			// puts in the fragment. Only the first # is replaced.
			if (index > 0) {
				StringBuilder sb = new StringBuilder(url);
				sb.setCharAt(index, '?');
				url = sb.toString();
			}

			// Check URL parameters
			Uri myUri = Uri.parse(url);
			// Each field is null when its parameter is absent; when neither a token nor a code is
			// present the redirect is still swallowed and nothing more happens.
			AccountData session = new AccountData();
			session.userId = myUri.getQueryParameter("user_id");
			session.accessToken = myUri.getQueryParameter("access_token");
			session.expiresIn = myUri.getQueryParameter("expires_in");
			session.code = myUri.getQueryParameter("code");

			// Check session fields
			if (session.accessToken != null && !session.accessToken.trim().isEmpty()) {
				// Store session info globally
				AppConfig.INSTANCE.setSession(session);

				// Finish authorization
				finishAuthorization();
			} else if (session.code != null) {
				// Send the login code to the API, then refresh the profile
				RequestParams params = new RequestParams();
				// The code is passed to the server as received.
				params.add("code", session.code);

				// The server exchanges the code. Only on success is the profile refreshed. A
				// failure shows an error.
				ApiClient.get("oauth/logincallback", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								// The profile refresh, and after it finishAuthorization, happen
								// only on this path.
								refreshProfile();
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers,
									byte[] errorResponse,
									Throwable e) {
								// The page stays open to try again, and the user is told.
								loadingDialog.dismiss();
								new AlertDialog.Builder(activity).setTitle(R.string.sorry_an_error_occurred)
										.setMessage(R.string.please_try_again).setPositiveButton(R.string.ok, null).show();
							}

						});
			}
		} else if (url.startsWith(AppConfig.INSTANCE.getBaseUrl() + "/OAuthTest")) {
			// A redirect to the API's /OAuthTest path finishes without storing a session.
			finishAuthorization();
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Does nothing when activity is null. The registration callback is empty, so MainActivity
	 * opens without waiting for the device to register, and finish takes the WebView screen off
	 * the back stack.
	 */
	private void finishAuthorization() {
		if (activity != null) {
			FlirtApplication app = (FlirtApplication) activity.getApplication();
			if (app != null) {
				app.startMatchUpdates();
			}

			DeviceRegistrar.registerDevice(deviceToken, new DeviceRegistrar.Callback() {
				@Override
				public void onRegistered() {
				}
			});

			// Open Main activity
			final Intent myIntent = new Intent(activity, MainActivity.class);
			activity.startActivity(myIntent);
			activity.finish();
		}
	}

	private void refreshProfile() {
		// Shown again because finishing a VK page may already have hidden it.
		loadingDialog.show();

		Intent serviceIntent = new Intent(activity, ProfileService.class);
		serviceIntent.setAction("action_refresh_profile");
		// A fresh receiver for each refresh, holding this client only weakly.
		serviceIntent
				.putExtra("receiver_tag", new ProfileResultReceiver(
						new Handler(), this));

		activity.startService(serviceIntent);
	}

	private void onProfileRefreshed(ProfileModel profile) {
		if (activity != null) {
			FlirtApplication app = (FlirtApplication) activity.getApplication();
			// The profile is stored before finishAuthorization opens MainActivity.
			app.setProfile(profile);
		}

		loadingDialog.dismiss();

		finishAuthorization();
	}

	private class ProfileResultReceiver extends ResultReceiver {
		private WeakReference<VkWebViewClient> clientRef = null;

		public ProfileResultReceiver(Handler handler, VkWebViewClient client) {
			super(handler);

			clientRef = new WeakReference<VkWebViewClient>(client);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Results that arrive after the client has been collected are dropped.
			VkWebViewClient client = clientRef.get();
			if (client != null) {
				// Only code 1 continues the flow, with the profile from the bundle; other codes
				// are ignored here.
				switch (resultCode) {
				case 1:
					ProfileModel profile = resultData
							.getParcelable("param_profile");
					onProfileRefreshed(profile);
					break;
				default:
					break;
				}
			}
		}

	}
}
