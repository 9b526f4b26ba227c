/*
 * Provider with a refreshable session whose API calls carry the token as an oauth_token query
 * parameter. getAuthUrl builds the login page address, handleResult stores the tokens from the
 * redirect with a single save, and canRefresh trades the refresh token for new ones when the
 * session reads TOKEN_EXPIRED.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.util.HttpUtil;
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

public class NeteaseProvider extends OAuthProvider {
	private final String logTag = "=====> SNS-SDK--> Netease <=====";
	private final String authorizeUrl = "https://api.t.163.com/oauth2/authorize";
	private final String tokenUrl = "https://api.t.163.com/oauth2/access_token";
	
	/**
	 * The id passed here must match getProviderId, because it keys the cached record.
	 */
	public NeteaseProvider(Context context, String appKey, String appSecret, String redirectUri) {
		super(context);
		session = new OAuthSession(1010, 
				appKey, appSecret, redirectUri, true, context);
	}
	
	@Override
	public String getRedirectUri() {
		return session.getRedirectUri();
	}

	/**
	 * oauth_token goes into the URL for every method. For GET the caller's params follow after
	 * '&'. For POST they go into the body, and the URL keeps only the token. The caller's params
	 * object is not changed here.
	 */
	@Override
	public String request(String api, String method,
			RequestParams else_params) {
		if (!super.isAuthorized()) return null;
		
		StringBuffer fullUrl = new StringBuffer(api)
				.append("?oauth_token=")
				.append(session.getAccessToken());
		
		HttpClient httpClient = HttpUtil.createHttpClient(context, fullUrl.toString());
		HttpUriRequest httpRequest = null;
		
		if (method.equalsIgnoreCase("GET")) {
			fullUrl.append("&").append(HttpUtil.encodeUrl(else_params));
			httpRequest = new HttpGet(fullUrl.toString());
		} else if (method.equalsIgnoreCase("POST")) {
			httpRequest = new HttpPost(fullUrl.toString());
			((HttpPost) httpRequest).setEntity(HttpUtil.createEntity(else_params));
			request = httpRequest;
		}
		
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			StatusLine status = response.getStatusLine();
			String strResult = EntityUtils.toString(response.getEntity());
			Log.i(logTag, status.toString());
			Log.i(logTag, "response while invoke api: " + api + ", response-->" + strResult);
			// Only HTTP 200 counts as success. The body of any other reply is logged and null is
			// returned.
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				return strResult;
			} else {
				Log.e(logTag, "Invoke open api Unsuccessfully! api name: " + api + 
						", response-->" + strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * No user name is fetched here, so getUserName keeps whatever the session already held. A
	 * missing expires_in throws NumberFormatException before save.
	 */
	@Override
	public boolean handleResult(Bundle data) {
		if (data != null) {
			String accessToken = data.getString("access_token");
			if (accessToken != null) {
				session.setAccessToken(accessToken);
				session.setRefreshToken(data.getString("refresh_token"));
				session.setExpiresIn(Long.parseLong(data.getString("expires_in")));
				session.save();
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAuthUrl() {
		RequestParams params = new RequestParams();
		params.add("client_id", session.getAppKey());
		params.add("redirect_uri", session.getRedirectUri());
		params.add("response_type", "token");
		params.add("display", "mobile");
		
		StringBuffer url = new StringBuffer(authorizeUrl);
		
		url.append("?").append(HttpUtil.encodeUrl(params));

		return url.toString();
	}

	@Override
	public int getProviderId() {
		return 1010;
	}
	
	/**
	 * Called from isAuthorized when the status is TOKEN_EXPIRED, and it makes a GET to the token
	 * endpoint each time. On success the new token, refresh token and expiry are saved and the
	 * status becomes AUTHORIZED. Otherwise it returns false and leaves the session as it was.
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
