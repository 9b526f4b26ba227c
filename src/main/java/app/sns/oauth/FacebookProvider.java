/*
 * Provider for a graph-style API. getAuthUrl builds the login page address, and the caller hands
 * the redirect data to handleResult, which stores the token and then looks up the user name
 * through request. API calls pass a path relative to the graph base, and the token and json format
 * are added to the caller's params. The session is not refreshable, so an expired token reads as
 * unauthorized and needs a new login.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.util.HttpUtil;
import app.oauth.util.JsonUtil;
import app.oauth.session.OAuthSession;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class FacebookProvider extends OAuthProvider {
	private final String logTag = "=====> SNS-SDK-->Facebook <=====";
	
	private static String graphUrl = "https://graph.facebook.com/";
	private final String authorizeUrl = "https://m.facebook.com/dialog/";
	
	/**
	 * The id given to the session must equal getProviderId, since it keys the stored record.
	 */
	public FacebookProvider(Context context, String appKey, String appSecret, String redirectUri) {
		super(context);
		session = new OAuthSession(1004, 
				appKey, appSecret, redirectUri, false, context);
	}
	
	private String fetchUserName() {
		String userName = "";
		
		RequestParams params = new RequestParams();
		params.add("fields", "name");
		
		String response = request("me", "GET", params);
		if (response != null) {
			userName = JsonUtil.getString(response, "name");
		}
		
		return userName;
	}

	@Override
	public String getRedirectUri() {
		return session.getRedirectUri();
	}

	/**
	 * Only the POST branch records the call in the shared request field that cancel aborts. A
	 * non-200 reply is logged and falls through to return null, as does any thrown error.
	 */
	@Override
	public String request(String api, String method, RequestParams params) {
		if (!super.isAuthorized()) return null;
			
		StringBuffer url = new StringBuffer(graphUrl).append(api);
		
		params.add("access_token", session.getAccessToken());
		params.add("format", "json");
		HttpClient httpClient = HttpUtil.createHttpClient(context, url.toString());
		HttpUriRequest httpRequest = null;
		
		if (method.equalsIgnoreCase("GET")) {
			url.append("?").append(HttpUtil.encodeUrl(params));
			httpRequest = new HttpGet(url.toString());
		} else if (method.equalsIgnoreCase("POST")) {
			httpRequest = new HttpPost(url.toString());
			((HttpPost) httpRequest).setEntity(HttpUtil.createEntity(params));
			request = httpRequest;
		}
		
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			StatusLine status = response.getStatusLine();
			String strResult = EntityUtils.toString(response.getEntity());
			Log.i(logTag, "status line-->" + status);
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				Log.i(logTag, "Invoke Open Api Successfully. Response-->"
						+ strResult);
				return strResult;
			} else {
				Log.e(logTag, "Invoke Open Api Unsuccessfully. Response-->"
						+ strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.e(logTag, "Invoke Open Api Unsuccessfully.");
		return null;
	}

	@Override
	public boolean handleResult(Bundle data) {
		// The first save marks the session authorized, which request needs before fetchUserName
		// can call out; the second save stores the name. A missing expires_in makes Long.parseLong
		// throw NumberFormatException after the token is set but before anything is saved.
		if (data != null) {
			String accessToken = data.getString("access_token");
			if (accessToken != null) {
				session.setAccessToken(accessToken);
				session.setExpiresIn(Long.parseLong(data
						.getString("expires_in")));
				session.save();
				session.setUserName(fetchUserName());
				session.save();
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAuthUrl() {
		// Clearing every WebView cookie makes the login page open without an earlier signed-in
		// account.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
		
		RequestParams params = new RequestParams();
		params.add("display", "touch");
		params.add("redirect_uri", session.getRedirectUri());
		params.add("type", "user_agent");
		params.add("client_id", session.getAppKey());
		params.add("scope", "friends_likes,read_stream,publish_stream,user_likes");
		
		StringBuffer url = new StringBuffer(authorizeUrl).append("oauth");
		url.append("?").append(HttpUtil.encodeUrl(params));

		return url.toString();
	}

	@Override
	public int getProviderId() {
		return 1004;
	}

	@Override
	public void logout() {
		session.clear();
	}
}
