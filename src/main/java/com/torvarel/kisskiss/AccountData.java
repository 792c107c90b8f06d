/*
 * Serializable bundle of account strings: user id, access token, photo URL, name, expiry and code.
 */
package com.torvarel.kisskiss;

import java.io.Serializable;

public class AccountData implements Serializable {
	public String userId;
	public String accessToken;
	public String photoUrl;
	public String firstName;
	public String expiresIn;
	public String code;
}
