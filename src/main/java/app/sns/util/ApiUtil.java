package app.sns.util;

import app.oauth.RequestParams;

import android.os.Bundle;

import java.security.SecureRandom;

/**
 * OAuth 1 parameters and answers of the Tumblr and Twitter providers.
 */
public class ApiUtil {
	private static final String NONCE_CHARS =
			"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * One shared SecureRandom. The table holds 62 characters, so each position picks one of 62
	 * with equal chance.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** A random alphanumeric string of the given length. */
	public static String generateNonce(int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// A length of 0 or less gives an empty string.
			sb.append(NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
		}
		return sb.toString();
	}

	/** nonce, signature method, timestamp and version. */
	public static RequestParams createOAuthParams() {
		return app.oauth.util.ApiUtil.commonParams();
	}

	/** Reads a query-string answer (oauth_token=..&oauth_token_secret=..). */
	public static Bundle parseParams(String query) {
		return app.oauth.util.ApiUtil.parseQuery(query);
	}
}
