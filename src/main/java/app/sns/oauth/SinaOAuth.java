/*
 * Runs an OAuth 2 implicit-grant login and authorized API calls for one microblog provider on top
 * of OAuthProvider. getAuthUrl builds the authorize page address that asks for the token directly.
 * handleResult takes the values returned after login, stores the token and expiry in the shared
 * OAuthSession, then calls the users/show endpoint through request to fill in the user name.
 * request adds the stored access token to each authorized call and returns the body only for HTTP
 * 200. logout clears the session that the constructor creates.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.session.OAuthSession;
import app.oauth.util.HttpUtil;
import app.oauth.util.JsonUtil;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SinaOAuth extends OAuthProvider {
    private final String authorizeUrl = "https://api.weibo.com/oauth2/authorize";
    /**
     * Empty, so getAuthUrl leaves out the scope parameter; entries here would be sent joined by
     * commas, e.g. {"a","b"} gives scope "a,b".
     */
    private String[] scopes = {};

    public SinaOAuth(Context context, String appKey, String appSecret, String redirectUri) {
        super(context);
        // Provider id 1000 matches getProviderId; the session holds the key, secret and redirect
        // URI, and later the token, expiry and user name.
        session = new OAuthSession(1000, appKey, appSecret, redirectUri, false, context);
    }

    /**
     * Looks up the display name for uid with an authorized GET, and falls back to returning uid
     * itself when request yields null, which covers not being authorized, a non-200 status or an
     * exception.
     */
    private String fetchScreenName(String uid) {
        String apiUrl = "https://api.weibo.com/2/users/show.json";
        RequestParams params = new RequestParams();
        params.put("uid", uid);

        String response = request(apiUrl, "GET", params);
        if (response != null) {
            return JsonUtil.extractString(response, "screen_name");
        }

        return uid;
    }

    /**
     * Turns each parameter into a UTF-8 url-encoded form body for POSTs without a file; if the
     * encoding is rejected, the trace is printed and null is returned.
     */
    private HttpEntity buildFormEntity(RequestParams params) {
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        for (String key : params.keys()) {
            formParams.add(new BasicNameValuePair(key, params.get(key)));
        }
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(formParams, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    @Override
    public String getRedirectUri() {
        return session.getRedirectUri();
    }

    @Override
    public String request(String apiUrl, String httpMethod, RequestParams params) {
        String result = null;

        if (!super.isAuthorized()) {
            return result;
        }

        StringBuffer urlSb = new StringBuffer(apiUrl);
        HttpUriRequest request = null;
        // Writes the token into the caller's params object, so the RequestParams passed in comes
        // back already carrying access_token.
        params.put("access_token", session.getAccessToken());
        HttpClient client = HttpUtil.createClient(context, urlSb.toString());
        if (httpMethod.equalsIgnoreCase("GET")) {
            // For GET every parameter, token included, goes into the query string, and the request
            // is not kept in this.request.
            urlSb.append("?").append(HttpUtil.encodeParams(params));
            request = new HttpGet(urlSb.toString());
        } else if (httpMethod.equalsIgnoreCase("POST")) {
            request = new HttpPost(urlSb.toString());
            // A "pic" entry switches the body to HttpUtil.buildEntity; otherwise a url-encoded
            // form body is sent.
            if (params.get("pic") != null) {
                ((HttpPost) request).setEntity(HttpUtil.buildEntity(params));
            } else {
                ((HttpPost) request).setEntity(buildFormEntity(params));
            }
            this.request = request;
        }

        HttpResponse response = null;
        HttpEntity entity = null;
        StatusLine statusLine = null;
        try {
            // An httpMethod other than GET or POST leaves request null, so execute throws, the
            // catch prints it and null is returned.
            response = client.execute(request);
            statusLine = response.getStatusLine();
            entity = response.getEntity();
            result = EntityUtils.toString(entity);
            Log.i("=====> SNS-SDK-->Sina <=====", "StatusLine when invoke api-->" + statusLine.toString());
            Log.i("=====> SNS-SDK-->Sina <=====", "The result-->" + result);
            // Only status 200 returns the body; any other status or an exception falls through to
            // null.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                Log.i("=====> SNS-SDK-->Sina <=====", "Successfully! The api-->" + apiUrl);
                return result;
            }
            Log.e("=====> SNS-SDK-->Sina <=====", "Fail! The api-->" + apiUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("=====> SNS-SDK-->Sina <=====", "Fail! The api-->" + apiUrl);
        return null;
    }

    @Override
    public boolean handleResult(Bundle values) {
        if (values != null) {
            String token = values.getString("access_token");
            // Only a bundle holding access_token counts as a successful login; anything else
            // returns false and leaves the session as it was.
            if (values.getString("access_token") != null) {
                session.setAccessToken(token);
                // expires_in must be present as a decimal string, because Long.parseLong throws on
                // null or non-numeric text.
                session.setExpiresIn(Long.parseLong(values.getString("expires_in")));
                // The token is set and saved before the name lookup, because request checks
                // isAuthorized() and reads the session token; saving first also keeps the token if
                // the lookup fails.
                session.save();

                session.setUserName(fetchScreenName(values.getString("uid")));
                session.save();

                return true;
            }
        }
        return false;
    }

    @Override
    public String getAuthUrl() {
        RequestParams params = new RequestParams();
        if (scopes.length > 0) {
            params.put("scope", TextUtils.join(",", scopes));
        }

        // CookieSyncManager.createInstance has to be called with a context before
        // CookieSyncManager.getInstance can be used.
        CookieSyncManager.createInstance(context);
        params.put("client_id", session.getAppKey());
        // With response_type token the access token comes back in the redirect values, which
        // handleResult then reads.
        params.put("response_type", "token");
        params.put("redirect_uri", session.getRedirectUri());
        params.put("display", "wap2.0");

        final StringBuffer urlSb = new StringBuffer(authorizeUrl);
        urlSb.append("?").append(HttpUtil.encodeParams(params));
        return urlSb.toString();
    }

    @Override
    public int getProviderId() {
        return 1000;
    }

    @Override
    public void logout() {
        session.clear();
    }
}
