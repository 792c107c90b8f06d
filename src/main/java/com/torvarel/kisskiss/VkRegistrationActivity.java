package com.torvarel.kisskiss;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torvarel.kisskiss.session.AnalyticsHelper;

/**
 * Hosts the VK OAuth page in a WebView. VkWebViewClient intercepts the redirect and completes the
 * login.
 */
public class VkRegistrationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vkregistration_main);

		setupActionBar();

		// Get parameters from Intent
		boolean isTokenRequested = false;
		// Without extras the code flow is used and the device token is empty.
		String deviceToken = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isTokenRequested = extras.getBoolean("is_token_requested", false);
			deviceToken = extras.getString("device_token", "");
		}

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new VkWebViewClient(this, deviceToken));

		// Selects the token flow, where the token comes back in the URL fragment, or the code
		// flow, where the server exchanges a code. VkWebViewClient handles both.
		String responseTypeParameter = isTokenRequested ? "&response_type=token" : "&response_type=code";
		// redirect_uri must be the same getVkRedirectUrl prefix that VkWebViewClient watches for, or
		// the result is never intercepted.
		webView.loadUrl("https://oauth.vk.com/authorize?client_id="
				+ AppConfig.INSTANCE.getVkClientId()
				+ "&scope=friends,photos,status,offline&redirect_uri="
				+ AppConfig.INSTANCE.getVkRedirectUrl() + "&display=mobile&v=5.1"
				+ responseTypeParameter);

		AnalyticsHelper.trackScreen(this, "VK Login");
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vk_registration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button navigates one level up in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

}
