/*
 * Provider for an API addressed by full URLs, with a refreshable session. handleResult stores the
 * access token, refresh token and expiry, saves, and then fetches the user name through request.
 * When the session reads TOKEN_EXPIRED, the base isAuthorized calls canRefresh here, which
 * exchanges the refresh token at the token endpoint and saves the new tokens. An API call may
 * therefore first make a refresh call.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class KaixinProvider extends OAuthProvider {
	private final String logTag = "=====> SNS-SDK-->Kaixin <=====";
	private final String authorizeUrl = "https://api.kaixin001.com/oauth2/authorize";
	private final String tokenUrl = "https://api.kaixin001.com/oauth2/access_token";
	
	/**
	 * Passing true makes the session refreshable, so an expired token becomes TOKEN_EXPIRED rather
	 * than UNAUTHORIZED.
	 */
	public KaixinProvider(Context context, String appKey, String appSecret, String redirectUri) {
		super(context);
		session = new OAuthSession(1009, 
				appKey, appSecret, redirectUri, true, context);
	}
	
	/**
	 * Returns an empty string when request fails, so handleResult may store an empty name.
	 */
	private String fetchUserName() {
		String userName = "";
		String url = "https://api.kaixin001.com/users/me.json";
		RequestParams params = new RequestParams();
		params.add("fields", "uid,name");
		
		String response = request(url, "GET", params);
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
	 * The url is used exactly as given. access_token and consumer_key are added to the caller's
	 * params object, so they go in the query for GET and in the body for POST. The reply body is
	 * decoded as UTF-8.
	 */
	@Override
	public String request(String url, String method,
			RequestParams else_params) {
		if (!super.isAuthorized()) return null;
		
		StringBuffer sbFullUrl = new StringBuffer(url);
		
		else_params.add("access_token", session.getAccessToken());
		else_params.add("consumer_key", session.getAppKey());
		HttpClient httpClient = HttpUtil.createHttpClient(context,sbFullUrl.toString());
		HttpUriRequest httpRequest = null;
		
		if (method.equalsIgnoreCase("GET")) {
			sbFullUrl.append("?").append(HttpUtil.encodeUrl(else_params));
			httpRequest = new HttpGet(sbFullUrl.toString());
		} else if (method.equalsIgnoreCase("POST")) {
			httpRequest = new HttpPost(sbFullUrl.toString());
			((HttpPost) httpRequest).setEntity(HttpUtil.createEntity(else_params));
			request = httpRequest;
		}
		
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			StatusLine status = response.getStatusLine();
			String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
			
			Log.i(logTag, "Status Line while invoke open api-->" + status.toString());
			Log.i(logTag, "Response while invoke open api-->" + url + ", result-->" + strResult);
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				Log.i(logTag, "Invoke open api successfully. response-->" + strResult);
				return strResult;
			} else {
				Log.e(logTag, "Invoke open api unsuccessfully. response-->" + strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Invoke open api unsuccessfully");
		}
		return null;
	}

	@Override
	public boolean handleResult(Bundle data) {
		// Bundle.getString gives null for a missing refresh_token, and that null is stored as is.
		// A missing expires_in throws from Long.parseLong before the first save.
		if (data != null) {
			String accessToken = data.getString("access_token");
			if (accessToken != null) {
				session.setAccessToken(accessToken);
				session.setRefreshToken(data.getString("refresh_token"));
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
		// response_type token asks for the token in the redirect itself, which is what
		// handleResult reads.
		RequestParams params = new RequestParams();
		params.add("client_id", session.getAppKey());
		params.add("response_type", "token");
		params.add("redirect_uri", session.getRedirectUri());
		params.add("scope", "create_records");
		params.add("client", "1");
		
		StringBuffer url = new StringBuffer(authorizeUrl);
		url.append("?").append(HttpUtil.encodeUrl(params));
		return url.toString();
	}

	@Override
	public int getProviderId() {
		return 1009;
	}

	/**
	 * Makes a network exchange every time it is called. It returns false and leaves the session
	 * unchanged when openUrl gives null or no access_token, so the caller's request then returns
	 * null. On success, save sets the status to AUTHORIZED.
	 */
	@Override
	public boolean canRefresh() {
		boolean isRefresh = false; 
		
		RequestParams params = new RequestParams();
		params.add("client_id", session.getAppKey());
		params.add("client_secret", session.getAppSecret());
		params.add("refresh_token", session.getRefreshToken());
		params.add("grant_type", "refresh_token");
		
		Bundle data = HttpUtil.openUrl(context, tokenUrl, params, "GET");
		
		if (data != null) {
			String accessToken = data.getString("access_token");
			if (accessToken != null) {
				session.setAccessToken(accessToken);
				session.setRefreshToken(data.getString("refresh_token"));
				session.setExpiresIn(Long.parseLong(data.getString("expires_in")));
				session.save();
				
				isRefresh = true;
			}
		}
		
		return isRefresh;
	}

	@Override
	public void logout() {
		session.clear();
	}
}
