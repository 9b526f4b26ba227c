/*
 * Implements Twitter's OAuth 1.0a login and signed calls to the 1.1 REST API. getAuthUrl POSTs for
 * a request token, keeps its token and secret in fields and returns the authenticate URL.
 * handleResult, on the same instance, signs the verifier with that token and secret and stores the
 * resulting access token, secret and screen name in the shared session. request builds the
 * endpoint from a short API name, signs it with the session's credentials, and sends either a GET
 * with query parameters or a multipart POST. buildOAuthParams supplies the OAuth fields common to
 * both login steps.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.session.OAuthSession;
import app.sns.util.ApiUtil;
import app.sns.util.HttpUtil;
import com.bravador.util.Logger;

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
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class TwitterOAuth extends OAuthProvider {

    private final String requestTokenUrl = "https://api.twitter.com/oauth/request_token";
    private final String accessTokenUrl = "https://api.twitter.com/oauth/access_token";
    private final String logTag = "=====> SNS-SDK-->Twitter <=====";
    private final String apiBaseUrl = "https://api.twitter.com/1.1/";

    // Use to get AccessToken
    private String requestToken;
    /**
     * Set by a successful getAuthUrl and read by handleResult. Both remain null if handleResult
     * runs without that earlier step.
     */
    private String requestTokenSecret;

    public TwitterOAuth(Context context, String appKey, String appSecret, String redirectUri) {
        super(context);
        // Provider id 1003 is the same value getProviderId returns.
        super.session = new OAuthSession(1003, appKey, appSecret, redirectUri,
                false, context);
    }

    @Override
    public String getRedirectUri() {
        return session.getRedirectUri();
    }

    @Override
    public String request(String apiName, String httpMethod, RequestParams params) {
        if (!super.isAuthorized()) {
            return null;
        }
        // The base string uses the URL without a query, so both signatures below are computed
        // before either branch appends "?..." to api.
        StringBuffer api = new StringBuffer();
        api.append(apiBaseUrl);
        api.append(apiName).append(".json");
        RequestParams bsParams = new RequestParams();
        bsParams.add("oauth_consumer_key", session.getAppKey());
        bsParams.add("oauth_nonce", ApiUtil.generateNonce(32));
        bsParams.add("oauth_signature_method", "HMAC-SHA1");
        bsParams.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        bsParams.add("oauth_token", session.getAccessToken());
        bsParams.add("oauth_version", "1.0");
        // include_entities is signed here and later put into the query with the same value,
        // "false" for GET and "true" otherwise, so the signed parameters match the URL that is
        // sent.
        bsParams.add("include_entities", httpMethod.equalsIgnoreCase("post") ? "true" : "false");
        HttpUriRequest request = null;
        if (httpMethod.equalsIgnoreCase("GET")) {
            // For GET, the caller's parameters are signed alongside the OAuth fields because they
            // travel in the query string.
            bsParams.addAll(params);
            // remove "media[]" because it was used for only POST request.
            if (bsParams.getValue("media[]") != null) {
                bsParams.remove("media[]");
                // Also removed from params, since params rather than bsParams builds the query
                // below.
                params.remove("media[]");
            }
            String sigBaStr = new StringBuffer("GET").append("&").append(HttpUtil.encode(api.toString()))
                    .append("&").append(HttpUtil.encode(HttpUtil.encodeParams(bsParams))).toString();
            String signature = HttpUtil.sign(sigBaStr, session.getAppSecret(), session.getSessionKey());
            String authorizationHeader = HttpUtil.buildAuthHeader(bsParams, signature);
            // The query is built from the caller's params and not bsParams, so the OAuth fields go
            // only into the header.
            api.append("?").append(HttpUtil.encodeParams(params)).append("&").append("include_entities=false");
            request = new HttpGet(api.toString());
            request.setHeader("Authorization", authorizationHeader);
        } else {// Otherwise POST, with a multipart body built per parameter type (text, photo)
            // The body is multipart, so only the OAuth fields and include_entities are signed. The
            // caller's parameters stay out of the base string.
            String sigBaStr = new StringBuffer("POST").append("&").append(HttpUtil.encode(api.toString()))
                    .append("&").append(HttpUtil.encode(HttpUtil.encodeParams(bsParams))).toString();
            String signature = HttpUtil.sign(sigBaStr, session.getAppSecret(), session.getSessionKey());
            api.append("?").append("include_entities=true");
            HttpPost postRequest = new HttpPost(api.toString());
            MultipartEntity entity = new MultipartEntity();
            try {
                ArrayList<String> paramNames = params.getKeys();
                for (String name : paramNames) {
                    if (name.equals("media[]")) {
                        // This is the file that will be uploaded.
                        entity.addPart(name, new FileBody(new File(params.getValue(name))));
                    } else if (name.equals("status")) {
                        // Only status is sent as UTF-8 text. Other text parts use StringBody's
                        // default charset.
                        entity.addPart(name, new StringBody(params.getValue(name), Charset.forName("UTF-8")));
                    } else {
                        entity.addPart(name, new StringBody(params.getValue(name)));
                    }
                }
            } catch (Exception e) {
                // A failing part, such as an unreadable file, is only logged. The loop stops
                // there, so later parts are skipped, but the POST is still sent.
                e.printStackTrace();
            }
            postRequest.setEntity(entity);
            // Only POST requests are recorded in the request field.
            this.request = postRequest;
            request = postRequest;
            String authorizationHeader = HttpUtil.buildAuthHeader(bsParams, signature);
            request.setHeader("Authorization", authorizationHeader);
        }
        // The client is obtained with the final URL, query included.
        HttpClient httpClient = HttpUtil.getHttpClient(context, api.toString());
        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            String result = EntityUtils.toString(response.getEntity());
            Logger.info(logTag, "status line-->" + statusLine);
            Logger.info(logTag, "url --> " + api.toString());
            Logger.info(logTag, "Result-->" + result);
            // Only 200 counts as success. Other statuses and exceptions are logged and return
            // null.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                Logger.info(logTag, "Successfully!");
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.error(logTag, "Unsuccessfully!");
        return null;
    }

    /**
     * The second step to OAuth login. It will get AccessToken.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean handleResult(Bundle values) {
        // Returns false for a null bundle, a non-200 reply, a reply without oauth_token, or any
        // exception.
        if (values != null) {
            String verifier = values.getString("oauth_verifier");
            // This parameters must be signed and added and send to Twitter.
            RequestParams params = buildOAuthParams(session.getAppKey(), requestToken, null);
            // The verifier from the callback bundle is signed together with the common fields and
            // the request token.
            params.add("oauth_verifier", verifier);
            String base = new StringBuffer("POST&").append(HttpUtil.encode(accessTokenUrl)).append("&")
                    .append(HttpUtil.encode(HttpUtil.encodeParams(params))).toString();
            Log.i(logTag, "signture based string when get AccessToken-->" + params);
            // The request-token secret from getAuthUrl is the token secret for this signature.
            String signature = HttpUtil.sign(base, session.getAppSecret(), requestTokenSecret);
            HttpClient httpClient = HttpUtil.getHttpClient(context, accessTokenUrl);
            HttpPost postRequest = new HttpPost(accessTokenUrl);// POST
            // All OAuth fields, verifier included, travel in the Authorization header. This POST
            // carries no body.
            String authorizationHeader = HttpUtil.buildAuthHeader(params, signature);
            postRequest.setHeader("Authorization", authorizationHeader);
            try {
                HttpResponse response = httpClient.execute(postRequest);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Bundle bundle = ApiUtil.parseParams(EntityUtils.toString(response.getEntity()));
                    Log.i(logTag, "Get AccessToken Successfully-->" + bundle.keySet());
                    String token = bundle.getString("oauth_token");
                    if (token != null) {
                        session.setAccessToken(token);
                        session.setSessionKey(bundle.getString("oauth_token_secret"));
                        // The reply's screen_name is stored as the user name, so no separate
                        // lookup call is needed.
                        session.setUserName(bundle.getString("screen_name"));
                        session.save();
                        return true;
                    }
                } else {
                    Log.e(logTag,
                            "Get AccessToken Unsuccessfully. status line: " + response.getStatusLine()
                                    + "Response: " + EntityUtils.toString(response.getEntity()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(logTag, "Get AccessToken Unsuccessfully");
        return false;
    }

    /**
     * The first step to OAuth login. It will get RequestToken.
     */
    @SuppressWarnings("deprecation")
    @Override
    public String getAuthUrl() {
        // Clear cookies before getting the RequestToken.
        CookieManager.getInstance().removeAllCookie();
        // This parameters must be signed and added and send to Twitter.
        RequestParams params = buildOAuthParams(session.getAppKey(), null, session.getRedirectUri());
        // The base string starts with POST because the request-token call below is sent as a POST.
        String base = new StringBuffer("POST&").append(HttpUtil.encode(requestTokenUrl)).append("&")
                .append(HttpUtil.encode(HttpUtil.encodeParams(params))).toString();
        Log.i(logTag, "signture based string when get RequestToken-->" + base);
        // No token exists yet, so null is passed as the token secret.
        String signature = HttpUtil.sign(base, session.getAppSecret(), null);
        HttpClient httpClient = HttpUtil.getHttpClient(context, requestTokenUrl);
        HttpPost postRequest = new HttpPost(requestTokenUrl);// POST
        String authorizationHeader = HttpUtil.buildAuthHeader(params, signature);
        postRequest.setHeader("Authorization", authorizationHeader);
        try {
            HttpResponse response = httpClient.execute(postRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Bundle bundle = ApiUtil.parseParams(EntityUtils.toString(response.getEntity()));
                Log.i(logTag, "Get RequsetToken Successfully-->" + bundle.keySet());
                requestToken = bundle.getString("oauth_token");
                requestTokenSecret = bundle.getString("oauth_token_secret");
                StringBuffer sb = new StringBuffer("https://api.twitter.com/oauth/authenticate");
                sb.append("?").append("oauth_token").append("=")
                        .append(bundle.get("oauth_token"));
                return sb.toString();
            }
            Log.e(logTag, "Get RequestToken Unsuccessfully. status line: " + response.getStatusLine()
                    + "Response: " + EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(logTag, "Get RequestToken Unsuccessfully.");
        return null;
    }

    @Override
    public int getProviderId() {
        return 1003;
    }

    @Override
    public void logout() {
        super.session.clear();
    }

    /**
     * Builds the OAuth fields shared by both login steps, with a nonce from generateNonce(32) and
     * the current time in seconds. oauth_callback and oauth_token are added only when non-null:
     * getAuthUrl passes a callback and no token, and handleResult passes the request token and no
     * callback. The fields are added in name order.
     */
    private RequestParams buildOAuthParams(String consumerKey, String token, String callback) {
        RequestParams params = new RequestParams();
        if (callback != null) {
            params.add("oauth_callback", callback);
        }
        params.add("oauth_consumer_key", consumerKey);
        params.add("oauth_nonce", ApiUtil.generateNonce(32));
        params.add("oauth_signature_method", "HMAC-SHA1");
        params.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        if (token != null) {
            params.add("oauth_token", token);
        }
        params.add("oauth_version", "1.0");
        return params;
    }
}
