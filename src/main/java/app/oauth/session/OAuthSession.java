/*
 * Keeps one provider's stored login record in DataCache, keyed by the provider id, and works out a
 * status from the record's token and expiry. Providers fill the record through the setters and
 * then call save, which both writes the record and marks the session authorized.
 */
package app.oauth.session;

import app.oauth.util.DataCache;

import android.content.Context;

/**
 * Status is worked out when the session is built and changed by save and clear; an authorized
 * status is checked against the expiry time again each time it is read.
 */
public class OAuthSession {
	public final static int UNAUTHORIZED = -1;
	public final static int TOKEN_EXPIRED = 0;
	public final static int AUTHORIZED = 1;

	private DataCache cache;
	private SessionData data;
	private int providerId;
	private int status = UNAUTHORIZED;

	/**
	 * A cached record with the same id but a different app key (compared ignoring case) is
	 * replaced by a fresh one, so changing the key forces a new login.
	 */
	public OAuthSession(int providerId, String appKey, String appSecret,
			String redirectUri, boolean refreshable, Context context) {
		cache = DataCache.getInstance(context);
		this.providerId = providerId;
		data = (SessionData) cache.read(String.valueOf(providerId),
				new SessionData(providerId, appKey, appSecret, redirectUri,
						refreshable));
		if (!data.appKey.equalsIgnoreCase(appKey)) {
			data = new SessionData(providerId, appKey, appSecret, redirectUri,
					refreshable);
		}
		updateStatus();
	}

	/**
	 * Expiry is compared in whole seconds. With expiresAt 1000 and the clock at 1200, a
	 * refreshable session becomes TOKEN_EXPIRED and any other session becomes UNAUTHORIZED.
	 */
	private void updateStatus() {
		if (data.accessToken == null || data.accessToken.equals("")) {
			status = UNAUTHORIZED;
		} else if (data.expiresAt < System.currentTimeMillis() / 1000) {
			if (data.refreshable)
				status = TOKEN_EXPIRED;
			else
				status = UNAUTHORIZED;
		} else {
			status = AUTHORIZED;
		}

	}

	public String getAppKey() {
		return data.appKey;
	}

	public String getAppSecret() {
		return data.appSecret;
	}

	public String getRedirectUri() {
		return data.redirectUri;
	}

	/**
	 * For a nonzero lifetime, expiry is now plus that many seconds: 3600 at clock 5000 gives 8600.
	 */
	public void setExpiresIn(long seconds) {
		// if the expiration of token is 0, it would never expire.
		if (seconds == 0)
			data.expiresAt = Long.MAX_VALUE;
		else
			data.expiresAt = System.currentTimeMillis() / 1000 + seconds;
	}

	public void setAccessToken(String accessToken) {
		data.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		data.openId = openId;
	}

	public void setSessionKey(String sessionKey) {
		data.sessionKey = sessionKey;
	}

	public void setRefreshToken(String refreshToken) {
		data.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return data.accessToken;
	}

	public String getSessionKey() {
		return data.sessionKey;
	}

	public String getOpenId() {
		return data.openId;
	}

	public void setUserName(String userName) {
		data.userName = userName;
	}

	public String getUserName() {
		return data.userName;
	}

	/**
	 * Only an AUTHORIZED status is checked again here, so TOKEN_EXPIRED and UNAUTHORIZED stay
	 * until save or clear changes them.
	 */
	public int getStatus() {
		if (status == AUTHORIZED && data.expiresAt < System.currentTimeMillis() / 1000)
			updateStatus();
		return status;
	}

	public String getRefreshToken() {
		return data.refreshToken;
	}

	/**
	 * Sets AUTHORIZED without looking at the token, so callers must set the token and expiry
	 * first.
	 */
	public void save() {
		cache.write(String.valueOf(providerId), data);
		status = AUTHORIZED;
	}

	/**
	 * Only the stored copy is deleted. The in-memory token can still be read through the getters.
	 */
	public void clear() {
		cache.delete(String.valueOf(providerId));
		status = UNAUTHORIZED;
	}
}
