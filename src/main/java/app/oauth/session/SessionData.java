/*
 * Serializable record of one provider's login, written whole to the cache by the session.
 * expiresAt starts at Long.MAX_VALUE, so a record never counts as expired until an expiry is set.
 */
package app.oauth.session;

import java.io.Serializable;

class SessionData implements Serializable {
	int appId = 0;
	String userName = "";
	String appKey = "";
	String appSecret = "";
	String redirectUri = "";
	boolean refreshable = false;
	String accessToken = "";
	String sessionKey = "";
	String openId = "";
	String refreshToken = "";
	long expiresAt = Long.MAX_VALUE;

	public SessionData(int appId, String appKey, String appSecret,
			String redirectUri, boolean refreshable) {
		this.appId = appId;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.redirectUri = redirectUri;
		this.refreshable = refreshable;

	}
}
