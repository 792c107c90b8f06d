/*
 * A one-value enum used as a process-wide singleton that holds the login session, the last known
 * location, an API version string and the server settings. Its ApiConfig methods delegate to
 * serverConfig, so setBaseUrl replacing that object changes every URL and client id read
 * afterwards.
 */
package com.torvarel.kisskiss;

import android.location.Location;

public enum AppConfig implements ApiConfig {
	INSTANCE;

	AccountData session = null;
	String version = "5.21";
	Location location = null;

	ApiConfig serverConfig = new ProductionApiConfig();

	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}
	
	@Override
	public String getBaseUrl() {
		return serverConfig.getBaseUrl();
	}

	public void setBaseUrl(String baseUrl) {
		serverConfig = new ProductionApiConfig(baseUrl);
	}

	public void setSecret(String secret) {
	}

	@Override
	public String getVkRedirectUrl() {
		return serverConfig.getVkRedirectUrl();
	}

	@Override
	public String getVkClientId() {
		return serverConfig.getVkClientId();
	}

	public void setSession(AccountData session) {
		this.session = session;
	}

	public AccountData getSession() {
		return session;
	}

	public String getVersion() {
		return version;
	}
}
