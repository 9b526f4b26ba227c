package app.oauth.util;

import app.oauth.RequestParams;

import android.os.Bundle;

import java.net.URLDecoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 1 common parameters and reading of answers.
 */
public class ApiUtil {

	/** oauth_nonce, oauth_signature_method, oauth_timestamp (seconds) and oauth_version. */
	public static RequestParams commonParams() {
		RequestParams params = new RequestParams();
		params.put("oauth_nonce", app.sns.util.ApiUtil.generateNonce(32));
		params.put("oauth_signature_method", "HMAC-SHA1");
		// Whole seconds, truncated: 12345678 ms gives 12345.
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("oauth_version", "1.0");
		return params;
	}

	/** Reads a query string (a=1&b=2) into a Bundle, values URL-decoded. */
	public static Bundle parseQuery(String query) {
		Bundle bundle = new Bundle();
		if (query != null) {
			for (String pair : query.trim().split("&")) {
				int i = pair.indexOf('=');
				// i > 0 skips pairs without "=" and pairs with an empty key; "a=" is kept with an
				// empty value. Splitting is at the first "=" only, so "a=b=c" maps a to "b=c".
				if (i > 0) {
					// A pair that fails to decode is skipped and the rest are still read.
					try {
						bundle.putString(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
								URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bundle;
	}

	/** The JSON object in the text, also when wrapped as callback( {...} ); */
	public static JSONObject parseJson(String text) throws JSONException {
		// Everything from the first { to the last } is kept. Text without braces makes substring
		// throw StringIndexOutOfBoundsException, not JSONException.
		return new JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1));
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				// & 0xff maps the signed byte to 0..255, so -1 is written as ff and every byte
				// gives exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
