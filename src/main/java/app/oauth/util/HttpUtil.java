package app.oauth.util;

import app.oauth.RequestParams;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP helpers shared by the providers: clients, encoding, entities and OAuth 1 signing.
 */
public class HttpUtil {
	/**
	 * Milliseconds, for both the connect and the socket read timeout.
	 */
	private static final int TIMEOUT = 30000;
	// Keys whose value is a local image path, sent as a file part: pic (sina, tencent, qzone
	// add_pic_t, kaixin, netease, sohu), picture (qzone upload_pic), upload (renren), source (facebook).
	private static final String[] FILE_KEYS = { "pic", "picture", "upload", "source" };

	/**
	 * A client for the url; its default scheme registry serves both http and https (JVM default
	 * trust).
	 */
	public static HttpClient createClient(Context context, String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return client;
	}

	public static HttpClient createHttpClient(Context context, String url) {
		return createClient(context, url);
	}

	/** RFC 3986 percent-encoding, as OAuth 1 signs it; null gives "". */
	public static String urlEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder writes form encoding: space as +, * left as is, ~ as %7E. The
			// replacements turn it into RFC 3986, e.g. "a b*~" becomes "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** key=value pairs sorted by key, RFC 3986 encoded: the OAuth 1 normalized parameters. */
	public static String encodeParams(RequestParams params) {
		ArrayList<String> keys = params.getKeys();
		// Sorts a copy, so the order in params is untouched. Keys are unique, so no tie-break by
		// value is needed.
		Collections.sort(keys);
		StringBuffer sb = new StringBuffer();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// A null value gives an empty value, e.g. "k=".
			sb.append(urlEncode(key)).append("=").append(urlEncode(params.getValue(key)));
		}
		return sb.toString();
	}

	/** key=value pairs in their order, form encoded. */
	public static String encodeUrl(RequestParams params) {
		StringBuffer sb = new StringBuffer();
		try {
			for (String key : params.keys()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				String value = params.get(key);
				// Form encoding, so a space becomes + here, unlike urlEncode; this string goes
				// into query strings, not the signature base string.
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * Multipart body: an image path under a file key becomes a file part, every other entry a
	 * UTF-8 text part.
	 */
	public static HttpEntity buildEntity(RequestParams params) {
		MultipartEntity entity = new MultipartEntity();
		try {
			for (String key : params.keys()) {
				String value = params.get(key);
				if (isFileKey(key)) {
					// A file key must carry a path: a null value makes new File throw
					// NullPointerException.
					entity.addPart(key, new FileBody(new File(value)));
				} else {
					entity.addPart(key, new StringBody(value == null ? "" : value, Charset
							.forName("UTF-8")));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// This catch is outside the loop, so on the exception the remaining entries are
			// skipped and the partly built entity is returned.
			e.printStackTrace();
		}
		return entity;
	}

	public static HttpEntity createEntity(RequestParams params) {
		return buildEntity(params);
	}

	private static boolean isFileKey(String key) {
		for (String fileKey : FILE_KEYS) {
			if (fileKey.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * HMAC-SHA1 of the base string, Base64. The key is consumerSecret&tokenSecret, both given
	 * already encoded; a null token secret is left empty.
	 */
	public static String sign(String baseString, String consumerSecret, String tokenSecret) {
		// The & is always present: consumer secret "cs" with no token secret gives the key "cs&",
		// as OAuth 1 requires before a token exists.
		String key = consumerSecret + "&" + (tokenSecret == null ? "" : tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] digest = mac.doFinal(baseString.getBytes("UTF-8"));
			// NO_WRAP keeps the result on one line, without the trailing newline the default
			// Base64 flags add.
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends params to url (GET query or POST form) and reads the answer, a query string or a JSON
	 * object, into a Bundle of strings; null when the call fails.
	 */
	public static Bundle requestBundle(Context context, String url, RequestParams params,
			String method) {
		HttpClient client = createClient(context, url);
		HttpUriRequest request;
		// Any method other than POST, in any letter case, is sent as GET; a null method throws
		// NullPointerException.
		if (method.equalsIgnoreCase("POST")) {
			request = new HttpPost(url);
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (String key : params.keys()) {
				form.add(new BasicNameValuePair(key, params.get(key)));
			}
			try {
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// "?" is always appended, so url must carry no query of its own; empty params leave
			// the url ending in "?".
			request = new HttpGet(url + "?" + encodeUrl(params));
		}
		try {
			HttpResponse response = client.execute(request);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Only status 200 gives a result; other statuses and any exception, including a JSON
			// parse failure, give null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Trimmed text starting with { is read as JSON, anything else as a query string
				// such as oauth_token=a&oauth_token_secret=b.
				return result.trim().startsWith("{") ? parseJsonBundle(result) : ApiUtil
						.parseQuery(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Bundle parseJsonBundle(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Bundle bundle = new Bundle();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// getString turns numbers, booleans and nested values into text, so every Bundle entry
			// is a String.
			bundle.putString(key, object.getString(key));
		}
		return bundle;
	}

	public static Bundle openUrl(Context context, String url, RequestParams params, String method) {
		return requestBundle(context, url, params, method);
	}
}
