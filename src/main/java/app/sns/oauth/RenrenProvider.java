/*
 * Provider for a signed REST endpoint: every call goes to one URL, and the method to run is named
 * by a 'method' entry in the params. request adds the version, token and format, signs the
 * parameters with an MD5 over the sorted pairs and the app secret, and sends them over HTTP 1.0.
 * handleResult saves the token and then fetches the user name through this signed call.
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RenrenProvider extends OAuthProvider {
	private final String authorizeUrl = "https://graph.renren.com/oauth/authorize";

	private final String apiUrl = "https://api.renren.com/restserver.do/";

	/**
	 * Not refreshable, so once the token lapses getStatus reports UNAUTHORIZED.
	 */
	public RenrenProvider(Context context, String appKey, String appSecret, String redirectUri) {
		super(context);
		session = new OAuthSession(1002, 
				appKey, appSecret, redirectUri, false, context);
	}
	
	/**
	 * Returns an empty string when the signed call fails.
	 */
	private String fetchUserName() {
		String userName = "";
		
		RequestParams params = new RequestParams();
		params.add("method", "users.getInfo");
		params.add("fields", "uid,name");

		String response = request("users.getInfo", "POST", params);
		// The response is wrapped in brackets; strip them before reading the name
		if (response != null) {
			userName = JsonUtil.getString(response.substring(1, response.length() - 1), "name");
		}
		
		return userName;
	}

	@Override
	public String getRedirectUri() {
		return session.getRedirectUri();
	}

	@Override
	public String request(String api, String method,
			RequestParams else_params) {
		if (!super.isAuthorized()) return null;
		
		// upload is left out of the signature. The GET query is built from this copy, so upload is
		// not sent there. The POST body is built from the caller's params, which still hold it.
		RequestParams common = new RequestParams();
		common.addAll(else_params);
		common.remove("upload");
		common.add("v", "1.0");
		common.add("access_token", session.getAccessToken());
		common.add("format", "json");
		
		// signature: sorted key=value pairs followed by the app secret
		ArrayList<String> keys = common.getKeys();
		Collections.sort(keys);
		StringBuffer sbSignature = new StringBuffer();
		for(String key : keys)
			sbSignature.append(key).append("=").append(common.getValue(key));
		String md5Str = ApiUtil.md5(sbSignature.append(session.getAppSecret()).toString());

		HttpClient httpClient = HttpUtil.createHttpClient(context, apiUrl);
		// 设置HTTP协议为1.0
		HttpParams params = httpClient.getParams();
		params.setParameter("http.protocol.version", HttpVersion.HTTP_1_0);

		HttpUriRequest httpRequest = null;
		
		if (method.equalsIgnoreCase("GET")) {
			StringBuffer url = new StringBuffer(apiUrl).append("?")
					.append(HttpUtil.encodeUrl(common)).append("&sig=").append(md5Str);
			httpRequest = new HttpGet(url.toString());
		} else if (method.equalsIgnoreCase("POST")) {
			httpRequest = new HttpPost(apiUrl);
			// The POST body is the caller's params plus every entry of the copy and sig, so this
			// call changes the caller's object.
			else_params.addAll(common);
			else_params.add("sig", md5Str);
			((HttpPost) httpRequest).setEntity(HttpUtil.createEntity(else_params));
			request = httpRequest;
		}
		
		try {

			HttpResponse response = httpClient.execute(httpRequest);

			StatusLine status = response.getStatusLine();

			String strResult = EntityUtils.toString(response.getEntity());

			Log.i("=====> SNS-SDK-->Renren <=====", "status line-->" + status);
			Log.i("=====> SNS-SDK-->Renren <=====", "status entity-->" + strResult);

			// Success needs both HTTP 200 and a body without error_msg; any other reply returns
			// null.
			if (status.getStatusCode() == HttpStatus.SC_OK) {

				if (!strResult.contains("error_msg")) {
					Log.i("=====> SNS-SDK-->Renren <=====", "Successfully! The response is " + strResult);
					return strResult;

				} else {
					Log.e("=====> SNS-SDK-->Renren <=====", "Fail! The response is "
							+ strResult);

				}

			}
			return null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public boolean handleResult(Bundle data) {
		// The first save sets AUTHORIZED so the signed call in fetchUserName passes isAuthorized;
		// the second save stores the name. A missing expires_in throws before either save.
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
		// All WebView cookies are cleared before the login address is built, so the page opens
		// without an earlier session.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
		
		RequestParams params = new RequestParams();
		params.add("client_id", session.getAppKey());
		params.add("redirect_uri", session.getRedirectUri());
		params.add("response_type", "token");
		params.add("display", "popup");
		params.add("scope", "operate_like status_update photo_upload publish_blog");
		
		StringBuffer url = new StringBuffer(authorizeUrl);
		
		url.append("?").append(HttpUtil.encodeUrl(params));

		return url.toString();
	}

	@Override
	public int getProviderId() {
		return 1002;
	}

	@Override
	public void logout() {
		session.clear();
	}
}
