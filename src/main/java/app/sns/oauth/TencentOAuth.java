/*
 * Runs an OAuth 2 implicit-grant login, token refresh and API calls for a third provider whose
 * calls also need an openid. getAuthUrl builds the authorize address. handleResult stores the
 * access token, openid, refresh token, expiry and nick name from the returned values in the shared
 * OAuthSession, without any further request. request adds the protocol fields to each authorized
 * call and returns the body only for HTTP 200 with errcode 0. canRefresh uses the stored refresh
 * token to swap in a new token pair.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.session.OAuthSession;
import app.oauth.util.HttpUtil;
import app.oauth.util.JsonUtil;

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

public class TencentOAuth extends OAuthProvider {
    private final String logTag = "=====> SNS-SDK-->Tencent <=====";
    private final String authorizeUrl = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
    private final String accessTokenUrl = "https://open.t.qq.com/cgi-bin/oauth2/access_token";

    public TencentOAuth(Context context, String appKey, String appSecret, String redirectUri) {
        super(context);
        // Provider id 1001 matches getProviderId.
        session = new OAuthSession(1001, appKey, appSecret, redirectUri, true, context);
    }

    @Override
    public String getRedirectUri() {
        return session.getRedirectUri();
    }

    @Override
    public String request(String httpUrl, String httpMethod, RequestParams params) {
        if (!super.isAuthorized()) {
            return null;
        }

        // These fields are written into the caller's params, so oauth_version 2.a and the stored
        // openid go with the token on each call.
        params.put("format", "json");
        params.put("oauth_consumer_key", session.getAppKey());
        params.put("access_token", session.getAccessToken());
        params.put("oauth_version", "2.a");
        params.put("openid", session.getOpenId());
        StringBuffer urlSb = new StringBuffer(httpUrl);
        HttpUriRequest request = null;
        HttpClient client = HttpUtil.createClient(context, urlSb.toString());
        if (httpMethod.equalsIgnoreCase("GET")) {
            urlSb.append("?").append(HttpUtil.encodeParams(params));
            request = new HttpGet(urlSb.toString());
        } else if (httpMethod.equalsIgnoreCase("POST")) {
            // POST always uses HttpUtil.buildEntity for the body, whether or not a file is
            // included.
            request = new HttpPost(urlSb.toString());
            ((HttpPost) request).setEntity(HttpUtil.buildEntity(params));
            this.request = request;
        }

        HttpResponse httpResponse = null;
        String result = null;
        try {
            // An httpMethod other than GET or POST leaves request null, so execute throws, the
            // catch prints it and null is returned.
            httpResponse = client.execute(request);
            StatusLine statusLine = httpResponse.getStatusLine();
            result = EntityUtils.toString(httpResponse.getEntity());
            Log.i(logTag, "Invoke open api-->" + httpUrl + ", StatusLine-->" + statusLine);
            Log.i(logTag, "respone-->" + result);
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                // A 200 status is not enough: the JSON errcode must also read 0, otherwise the
                // call ends in null.
                int ret = JsonUtil.extractInt(result, "errcode");
                if (ret == 0) {
                    return result;
                } else {
                    Log.e(logTag, "Invoke open Unsuccessfully!");
                }
            } else {
                Log.e(logTag, "Invoke open Unsuccessfully!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(logTag, "Invoke open Unsuccessfully!");
        return null;
    }

    @Override
    public boolean handleResult(Bundle values) {
        // AccessToken
        if (values != null) {
            String accessToken = values.getString("access_token");
            if (accessToken != null) {
                session.setAccessToken(accessToken);
                // openid is stored because request sends it with each call.
                session.setOpenId(values.getString("openid"));
                session.setRefreshToken(values.getString("refresh_token"));
                // expires_in must be a decimal string, because Long.parseLong throws on null or
                // non-numeric text.
                session.setExpiresIn(Long.parseLong(values.getString("expires_in")));
                session.save();

                // The nick name comes straight from the returned values, so unlike a lookup it
                // needs no authorized API call.
                session.setUserName(values.getString("nick"));
                session.save();
                return true;
            }
        }

        Log.e(logTag, "Get AccessToken Unsuccessfully.");
        return false;
    }

    @Override
    public String getAuthUrl() {
        RequestParams params = new RequestParams();
        params.put("client_id", session.getAppKey());
        params.put("redirect_uri", session.getRedirectUri());
        // A token response type means the access token, openid and refresh token come back in the
        // redirect values that handleResult reads.
        params.put("response_type", "token");
        params.put("wap", "2");

        StringBuffer urlSb = new StringBuffer(authorizeUrl);
        urlSb.append("?").append(HttpUtil.encodeParams(params));
        return urlSb.toString();
    }

    @Override
    public int getProviderId() {
        return 1001;
    }

    @Override
    public boolean canRefresh() {
        RequestParams params = new RequestParams();
        params.put("client_id", session.getAppKey());
        params.put("refresh_token", session.getRefreshToken());
        params.put("grant_type", "refresh_token");

        // POSTs the refresh grant to the access token endpoint and gets the reply as a Bundle; a
        // null reply, or one without access_token, returns false and leaves the session untouched.
        Bundle bundle = HttpUtil.requestBundle(context, accessTokenUrl, params, "POST");
        if (bundle != null) {
            String newToken = bundle.getString("access_token");
            if (newToken != null) {
                session.setAccessToken(newToken);
                // The refresh token is replaced too, while openid and user name stay as they were
                // from the earlier login.
                session.setRefreshToken(bundle.getString("refresh_token"));
                // expires_in must be a decimal string here as well, or Long.parseLong throws
                // before the session is saved.
                session.setExpiresIn(Long.parseLong(bundle.getString("expires_in")));
                session.save();
                return true;
            }
        }

        return false;
    }

    @Override
    public void logout() {
        session.clear();
    }
}
