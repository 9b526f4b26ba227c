/*
 * Provider whose API calls need both the access token and an OpenID. handleResult takes the token
 * from the redirect, asks a separate endpoint for the OpenID that belongs to it, stores both,
 * saves, and then fetches the nickname through request. An API call's success is judged by the ret
 * field of the JSON reply, not by the HTTP status.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.util.ApiUtil;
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
import org.json.JSONObject;

public class QzoneProvider extends OAuthProvider {
	private final String logTag = "=====> SNS-SDK-->Qzone <=====";
	private final String authorizeUrl = "https://graph.z.qq.com/moc2/authorize";
	
	public QzoneProvider(Context context, String appKey, String appSecret, String redirectUri) {
		super(context);
		// Passing false means a lapsed token reads as UNAUTHORIZED, so the user must log in again.
		session = new OAuthSession(1007, 
				appKey, appSecret, redirectUri, false, context);
	}
	
	/**
	 * Returns an empty string when request fails, so the stored user name may be empty.
	 */
	private String fetchNickname() {
		String nickname = "";
		String api = "https://graph.qq.com/user/get_user_info";
		RequestParams params = new RequestParams();
		params.add("format", "json");
		
		String response = request(api, "GET", params);
		if (response != null) {
			nickname = JsonUtil.getString(response, "nickname");
		}
		
		return nickname;
	}

	@Override
	public String getRedirectUri() {
		return session.getRedirectUri();
	}

	/**
	 * access_token, oauth_consumer_key and openid are added to the caller's params, so the OpenID
	 * must already be in the session. The GET query or the POST body carries them.
	 */
	@Override
	public String request(String api, String method,
			RequestParams else_params) {
		if (!super.isAuthorized()) return null;
		
		StringBuffer fullUrl = new StringBuffer(api);
		
		else_params.add("access_token", session.getAccessToken());
		else_params.add("oauth_consumer_key", session.getAppKey());
		else_params.add("openid", session.getOpenId());
		
		HttpClient httpClient = HttpUtil.createHttpClient(context, fullUrl.toString());
		HttpUriRequest httpRequest = null;
		
		if (method.equalsIgnoreCase("GET")) {
			fullUrl.append("?").append(HttpUtil.encodeUrl(else_params));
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
			Log.i(logTag, "StatusLine When invoke api-->" + api + ": " + status.toString());
			Log.i(logTag, "Response when invoke api-->" + api + ": " + strResult);
			
			// A reply with ret 0 is returned even if the HTTP status was not 200. Any other ret
			// value falls through to the failure log and null.
			int ret = JsonUtil.getInt(strResult, "ret");
			if (ret == 0) {
				Log.i(logTag, "Invoke open api Successfully.");
				return strResult;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.e(logTag, "Invoke open api Unsuccessfully");
		return null;
	}

	@Override
	public boolean handleResult(Bundle data) {
		// The OpenID is set and saved before fetchNickname runs, because request reads it and
		// needs the AUTHORIZED status that save sets. If the lookup or Long.parseLong throws, the
		// catch returns false, and values set before the throw stay in memory unsaved unless the
		// first save already ran.
		if (data != null) {
			String accessToken = data.getString("access_token");
			
			// look up the OpenID that belongs to the token
			String url = "https://graph.z.qq.com/moc2/me";
			StringBuffer openIdUrl = new StringBuffer(url)
					.append("?")
					.append("access_token=")
					.append(accessToken);
			
			HttpClient httpClient = HttpUtil.createHttpClient(context, openIdUrl.toString());
			
			HttpGet httpget = new HttpGet(openIdUrl.toString());
			try {
				HttpResponse response = httpClient.execute(httpget);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity());
					if (strResult != null) {
						JSONObject json = ApiUtil.parseJson(strResult);
						String openId = json.getString("openid");
						if (openId != null) {
							session.setAccessToken(accessToken);
							session.setOpenId(openId);
							session.setExpiresIn(Long.parseLong(data.getString("expires_in")));
							session.save();
							
							session.setUserName(fetchNickname());
							session.save();
							
							return true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Only this lookup's client is shut down; the nickname call inside request builds
				// its own client.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return false;
	}

	@Override
	public String getAuthUrl() {
		// The login address carries no redirect_uri, and state and g_ut are sent as the fixed
		// value 1.
		RequestParams params = new RequestParams();
		params.add("response_type", "token");
		params.add("g_ut", "1");
		params.add("state", "1");
		params.add("client_id", session.getAppKey());
		params.add("scope", "upload_pic,add_pic_t");
		params.add("display", "mobile");
		
		StringBuffer url = new StringBuffer(authorizeUrl);
		url.append("?").append(HttpUtil.encodeUrl(params));

		return url.toString();
	}

	@Override
	public int getProviderId() {
		return 1007;
	}

	@Override
	public void logout() {
		session.clear();
	}
}
