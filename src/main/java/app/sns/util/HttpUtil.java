package app.sns.util;

import app.oauth.RequestParams;

import android.content.Context;

import org.apache.http.client.HttpClient;

/**
 * OAuth 1 helpers of the Tumblr and Twitter providers, on top of app.oauth.util.HttpUtil.
 */
public class HttpUtil {

	public static HttpClient getHttpClient(Context context, String url) {
		return app.oauth.util.HttpUtil.createClient(context, url);
	}

	/** RFC 3986 percent-encoding. */
	public static String encode(String value) {
		return app.oauth.util.HttpUtil.urlEncode(value);
	}

	/** Sorted, encoded key=value pairs for the signature base string. */
	public static String encodeParams(RequestParams params) {
		return app.oauth.util.HttpUtil.encodeParams(params);
	}

	/** HMAC-SHA1 signature; the secrets are given as they are and encoded here. */
	public static String sign(String baseString, String consumerSecret, String tokenSecret) {
		// The secrets are encoded here only; the delegate expects them already encoded. A null
		// token secret becomes "" through encode.
		return app.oauth.util.HttpUtil.sign(baseString, encode(consumerSecret), encode(tokenSecret));
	}

	/** Authorization header value: the oauth_* entries of params and the signature. */
	public static String buildAuthHeader(RequestParams params, String signature) {
		StringBuffer sb = new StringBuffer("OAuth ");
		for (String key : params.keys()) {
			// Only oauth_ entries go into the header, in params order; other entries are left out.
			if (key.startsWith("oauth_")) {
				sb.append(encode(key)).append("=\"").append(encode(params.getValue(key))).append("\", ");
			}
		}
		// Encoded like the other values, so the Base64 characters +, / and = become %2B, %2F and
		// %3D.
		sb.append("oauth_signature=\"").append(encode(signature)).append("\"");
		return sb.toString();
	}
}
