/*
 * Implements Tumblr's three-legged OAuth 1.0a login and signed API calls for the provider
 * interface. getAuthUrl fetches a request token and keeps its token and secret in fields, so
 * handleResult must run afterwards on the same instance. handleResult trades them and the verifier
 * for an access token and secret, stores them in the shared session, and then looks up the user's
 * blog name. request signs each call with the session's app key, app secret, access token and
 * token secret and sends it as a multipart POST. fetchUserName goes through request, so it only
 * works once the access token is in the session.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.session.OAuthSession;
import app.sns.util.ApiUtil;
import app.sns.util.HttpUtil;
import app.sns.util.JsonUtil;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TumblrOAuth extends OAuthProvider {
    private final String requestTokenUrl = "https://www.tumblr.com/oauth/request_token";
    private final String authorizeUrl = "https://www.tumblr.com/oauth/authorize";
    private final String accessTokenUrl = "https://www.tumblr.com/oauth/access_token";

    // Use to get AccessToken
    private String requestToken;
    /**
     * Set together with requestToken by a successful getAuthUrl and read by handleResult as the
     * token secret for its signature; if getAuthUrl has not succeeded first, both are still null.
     */
    private String requestTokenSecret;

    public TumblrOAuth(Context context, String appKey, String appSecret, String redirectUri) {
        super(context);
        // Provider id 1008 is the same value getProviderId returns. The session starts with the
        // app key, secret and redirect URI and later receives the access token, the token secret
        // (stored as the session key) and the user name.
        super.session = new OAuthSession(1008, appKey, appSecret, redirectUri,
                false, context);
    }

    @Override
    public String getRedirectUri() {
        return session.getRedirectUri();
    }

    @Override
    public String request(String apiName, String httpMethod, RequestParams params) {
        // Returns null before any network work when the provider is not authorized.
        if (!super.isAuthorized()) {
            return null;
        }
        // Replace the USER_NAME placeholder with the authorized user's name.
        if (apiName.contains("USER_NAME")) {
            // The session's cached name is used first. Only on a miss does fetchUserName make an
            // extra API call, which also caches the name. fetchUserName's own URL has no
            // placeholder, so this branch is not re-entered from there.
            String userName = session.getUserName();
            if (userName == null) {
                userName = fetchUserName();
            }
            // A null or empty name means the lookup failed, so the call is dropped instead of
            // being sent to a URL that still holds the placeholder.
            if (userName == null || userName.equalsIgnoreCase("")) {
                return null;
            }
            apiName = apiName.replace("USER_NAME", userName);
        }
        // Construct the base string value.
        RequestParams bsParams = new RequestParams();
        bsParams.addAll(ApiUtil.createOAuthParams());
        bsParams.add("oauth_consumer_key", session.getAppKey());
        // OAuth timestamps are whole seconds: 1234567890123 ms becomes 1234567890.
        bsParams.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        bsParams.add("oauth_token", session.getAccessToken());
        // Add the parameters to the base string and build the multipart body.
        MultipartEntity multEntity = new MultipartEntity();
        ArrayList<String> paramNames = params.getKeys();
        try {
            for (String name : paramNames) {
                // Text parameters go into both the signed parameter set and the multipart body.
                // The "data" parameter is a local file path sent as a file part and kept out of
                // the base string, since OAuth 1.0a does not sign multipart bodies.
                if (!"data".equals(name)) {
                    bsParams.add(name, params.getValue(name));
                    multEntity.addPart(name, new StringBody(params.getValue(name), Charset
                            .forName("UTF-8")));
                } else {
                    multEntity.addPart(name, new FileBody(new File(params.getValue(name))));
                }
            }
        } catch (Exception e) {
            // A failure while building parts is only logged. The loop stops at that part, but the
            // request is still signed and sent with the parts added so far.
            e.printStackTrace();
        }
        // The base string is the method, the encoded URL and the encoded parameter string joined
        // by '&'. apiName is used as the URL after placeholder replacement, so callers pass the
        // full endpoint address.
        String sigBaStr = new StringBuffer("POST&").append(HttpUtil.encode(apiName)).append("&")
                .append(HttpUtil.encode(HttpUtil.encodeParams(bsParams))).toString();
        // The key material is the app secret plus the access-token secret kept as the session key.
        String signature = HttpUtil.sign(sigBaStr, super.session.getAppSecret(),
                super.session.getSessionKey());
        // Construct the AuthorizationHeader.
        String authorizationHeader = HttpUtil.buildAuthHeader(bsParams, signature);
        // Construct the Request Entity
        HttpClient httpClient = HttpUtil.getHttpClient(context, apiName);
        HttpPost request = new HttpPost(apiName);
        request.setHeader("Authorization", authorizationHeader);
        try {
            request.setEntity(multEntity);
            // Kept on the provider so that cancel can abort the call.
            this.request = request;
            HttpResponse response = httpClient.execute(request);
            StatusLine status = response.getStatusLine();
            String result = EntityUtils.toString(response.getEntity());
            Log.i("=====> SNS-SDK-->Tumblr <=====", "Status Line-->" + status);
            Log.i("=====> SNS-SDK-->Tumblr <=====", "response-->" + result);
            // Both 201 and 200 count as success and return the raw body. Any other status, or an
            // exception, falls through to null.
            if (status.getStatusCode() == HttpStatus.SC_CREATED || status.getStatusCode() == HttpStatus.SC_OK) {
                Log.i("=====> SNS-SDK-->Tumblr <=====", "Invoke openapi successfully. response-->" + result);
                return result;
            }
            Log.e("=====> SNS-SDK-->Tumblr <=====", "Invoke openapi successfully. response-->" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("=====> SNS-SDK-->Tumblr <=====", "Invoke openapi successfully.");
        return null;
    }

    /**
     * The second step to OAuth login. It will get AccessToken.
     */
    @Override
    public boolean handleResult(Bundle values) {
        // A null bundle fails at once. The bundle supplies oauth_verifier, which is signed
        // together with the request token that getAuthUrl stored.
        if (values != null) {
            String verifier = values.getString("oauth_verifier");
            RequestParams userParams = new RequestParams();
            userParams.addAll(ApiUtil.createOAuthParams());
            userParams.add("oauth_consumer_key", super.session.getAppKey());
            userParams.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            userParams.add("oauth_token", requestToken);
            userParams.add("oauth_verifier", verifier);
            // construct the base string value.
            String signatureString = new StringBuffer("GET&").append(HttpUtil.encode(accessTokenUrl))
                    .append("&").append(HttpUtil.encode(HttpUtil.encodeParams(userParams))).toString();
            // The request-token secret from getAuthUrl is the token secret for this signature.
            String signature = HttpUtil.sign(signatureString, super.session.getAppSecret(),
                    requestTokenSecret);

            StringBuffer urlBuffer = new StringBuffer();
            // For this GET the OAuth fields travel in the query string rather than a header, with
            // the encoded signature appended last.
            urlBuffer.append(accessTokenUrl).append("?").append(HttpUtil.encodeParams(userParams));
            urlBuffer.append("&oauth_signature=").append(HttpUtil.encode(signature));
            HttpClient httpClient = HttpUtil.getHttpClient(context, urlBuffer.toString());
            HttpGet request = new HttpGet(urlBuffer.toString());
            try {
                HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Bundle bundle = ApiUtil.parseParams(EntityUtils.toString(response.getEntity()));
                    Log.i("=====> SNS-SDK-->Tumblr <=====", "Get AccessToken Successfully-->" + bundle.keySet());
                    // The access token and its secret go into the session before fetchUserName
                    // runs, because fetchUserName calls request, which signs with these session
                    // values. The session is saved once here and again after the name is known.
                    session.setAccessToken(bundle.getString("oauth_token"));
                    session.setSessionKey(bundle.getString("oauth_token_secret"));
                    session.save();
                    session.setUserName(fetchUserName());
                    session.save();
                    return true;
                }
                Log.e("=====> SNS-SDK-->Tumblr <=====",
                        "Get AccessToken Unsuccessfully. status line: " + response.getStatusLine()
                                + "Response: " + EntityUtils.toString(response.getEntity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("=====> SNS-SDK-->Tumblr <=====", "Get AccessToken Unsuccessfully.");
        }
        return false;
    }

    /**
     * The first step to OAuth login. It will get RequestToken.
     */
    @Override
    public String getAuthUrl() {
        // Clear cookies before getting the RequestToken.
        CookieManager.getInstance().removeAllCookie();
        // Construct the base string value.
        RequestParams params = new RequestParams();
        params.addAll(ApiUtil.createOAuthParams());
        params.add("oauth_consumer_key", session.getAppKey());
        // oauth_callback carries the redirect URI, so the authorize page can return the verifier
        // to it.
        params.add("oauth_callback", session.getRedirectUri());
        params.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // Construct signature.
        String signatureString = new StringBuffer("GET&").append(HttpUtil.encode(requestTokenUrl))
                .append("&").append(HttpUtil.encode(HttpUtil.encodeParams(params))).toString();
        // No token exists yet, so null is passed as the token secret.
        String signature = HttpUtil.sign(signatureString, super.session.getAppSecret(), null);
        StringBuffer urlBuffer = new StringBuffer(requestTokenUrl);
        urlBuffer.append("?").append(HttpUtil.encodeParams(params));
        urlBuffer.append("&oauth_signature=").append(HttpUtil.encode(signature));
        HttpClient httpClient = HttpUtil.getHttpClient(context, urlBuffer.toString());
        HttpGet request = new HttpGet(urlBuffer.toString());
        try {
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Bundle bundle = ApiUtil.parseParams(EntityUtils.toString(response.getEntity()));
                Log.i("=====> SNS-SDK-->Tumblr <=====", "Get RequsetToken Successfully-->" + bundle.keySet());
                // Both values are kept in fields for handleResult. Only the token goes into the
                // returned URL, which has the form authorizeUrl + "?oauth_token=" + token.
                requestToken = bundle.getString("oauth_token");
                requestTokenSecret = bundle.getString("oauth_token_secret");
                StringBuffer sb = new StringBuffer(authorizeUrl);
                sb.append("?").append("oauth_token").append("=").append(requestToken);
                return sb.toString();
            }
            Log.e("=====> SNS-SDK-->Tumblr <=====", "Get RequestToken Unsuccessfully. status line: "
                    + response.getStatusLine() + "Response: "
                    + EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("=====> SNS-SDK-->Tumblr <=====", "Get RequestToken Unsuccessfully.");
        // null tells the caller that no authorize URL could be built.
        return null;
    }

    @Override
    public int getProviderId() {
        return 1008;
    }

    @Override
    public void logout() {
        // Clears the session state only. The requestToken and requestTokenSecret fields keep their
        // values.
        super.session.clear();
    }

    /**
     * Calls the user-info endpoint through request and takes the "name" of the first entry in
     * response.user.blogs. A failed call, a missing key, an empty blogs array or a null name all
     * yield null. On success the name is cached in the session and saved.
     */
    private String fetchUserName() {
        String userName = null;
        String jsonString = request("https://api.tumblr.com/v2/user/info", "POST", new RequestParams());
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONObject response = json.getJSONObject("response");
                JSONObject user = response.getJSONObject("user");
                JSONArray blogs = user.getJSONArray("blogs");
                String blog = blogs.getString(0);
                userName = JsonUtil.getValue(blog, "name");
                if (userName != null) {
                    session.setUserName(userName);
                    session.save();
                    return userName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
