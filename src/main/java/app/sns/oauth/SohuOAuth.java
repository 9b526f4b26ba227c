/*
 * Runs an OAuth 1.0a three-legged login and signed API calls for another provider. getAuthUrl
 * fetches a request token over the network, keeps it and its secret in fields, and returns the
 * authorize page address. handleResult takes the returned oauth_verifier, exchanges the request
 * token for an access token and secret, stores them in the shared OAuthSession and then fetches
 * the user name. request signs each call with the app secret and the stored token secret. Because
 * the request token lives only in fields, getAuthUrl and handleResult must run on the same
 * instance, in that order.
 */
package app.sns.oauth;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.session.OAuthSession;
import app.oauth.util.ApiUtil;
import app.oauth.util.HttpUtil;
import app.oauth.util.JsonUtil;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;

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

public class SohuOAuth extends OAuthProvider {
    private final String logTag = "=====> SNS-SDK-->Sohu <=====";
    private final String requestTokenUrl = "https://api.t.sohu.com/oauth/request_token";
    private final String authorizeUrl = "https://api.t.sohu.com/oauth/authorize";
    private final String accessTokenUrl = "https://api.t.sohu.com/oauth/access_token";
    /**
     * Set by getAuthUrl and read by handleResult; both stay null until a request-token call
     * succeeds. They are not put into the session, so a new instance cannot finish a login that
     * another one began.
     */
    private String requestToken = null;
    private String requestTokenSecret = null;

    public SohuOAuth(Context context, String appKey, String appSecret, String redirectUri) {
        super(context);
        // Provider id 1011 matches getProviderId.
        session = new OAuthSession(1011, appKey, appSecret, redirectUri, false, context);
    }

    /**
     * Reads screen_name for the signed-in user through a signed GET with no extra parameters, and
     * returns an empty string when request returns null.
     */
    private String fetchScreenName() {
        String apiUrl = "https://api.t.sohu.com/users/show.json";
        RequestParams params = new RequestParams();

        String response = request(apiUrl, "GET", params);
        if (response != null) {
            return JsonUtil.extractString(response, "screen_name");
        }

        return "";
    }

    @Override
    public String getRedirectUri() {
        return session.getRedirectUri();
    }

    @Override
    public String request(String httpUrl, String httpMethod, RequestParams params) {
        String result = null;
        if (!super.isAuthorized()) {
            return result;
        }

        // The common parameters from ApiUtil, plus the consumer key and access token, are the
        // protocol fields that go into the signature of each call.
        RequestParams baseRequestParams = new RequestParams();
        baseRequestParams.putAll(ApiUtil.commonParams());
        baseRequestParams.put("oauth_consumer_key", session.getAppKey());
        baseRequestParams.put("oauth_token", session.getAccessToken());

        HttpUriRequest request = null;
        StringBuffer urlSb = new StringBuffer(httpUrl);
        HttpClient client = HttpUtil.createClient(context, urlSb.toString());
        if (httpMethod.equalsIgnoreCase("GET")) {
            baseRequestParams.putAll(params);
            // The string signed is METHOD&enc(url)&enc(encoded params), keyed by the url-encoded
            // app secret and the url-encoded token secret kept as the session key. For example, a
            // GET to U with the caller's params p signs "GET&" + enc(U) + "&" + enc(encodeParams(p
            // plus the protocol fields)), so any change in how encodeParams orders or encodes
            // values changes the signature.
            String sign =
                    HttpUtil.sign(new StringBuffer(httpMethod.toUpperCase()).append("&").append(HttpUtil.urlEncode(httpUrl)).append("&").append(HttpUtil.urlEncode(HttpUtil.encodeParams(baseRequestParams))).toString(), HttpUtil.urlEncode(session.getAppSecret()), HttpUtil.urlEncode(session.getSessionKey()));
            // oauth_signature is appended only after signing, so it is not part of the signed
            // string.
            urlSb.append("?").append(HttpUtil.encodeParams(baseRequestParams)).append("&oauth_signature=").append(HttpUtil.urlEncode(sign));
            request = new HttpGet(urlSb.toString());
        } else if (httpMethod.equalsIgnoreCase("POST")) {
            // For POST the caller's params are signed as well, with pic taken out first.
            baseRequestParams.putAll(params);
            if (params.get("pic") != null) {// 图片属于文件域,不参与摘要
                baseRequestParams.remove("pic");
            }
            String sign =
                    HttpUtil.sign(new StringBuffer(httpMethod.toUpperCase()).append("&").append(HttpUtil.urlEncode(httpUrl)).append("&").append(HttpUtil.urlEncode(HttpUtil.encodeParams(baseRequestParams))).toString(), HttpUtil.urlEncode(session.getAppSecret()), HttpUtil.urlEncode(session.getSessionKey()));
            // The caller's params now also take the protocol fields and the signature, so the body
            // carries everything the signature covered plus pic.
            params.putAll(baseRequestParams);
            params.put("oauth_signature", sign);

            request = new HttpPost(urlSb.toString());
            MultipartEntity entity = new MultipartEntity();
            for (String key : params.keys()) {
                if (key.equals("pic")) {
                    // The pic value is treated as a local file path and sent as a file part.
                    entity.addPart(key, new FileBody(new File(params.get(key))));
                } else {
                    // 文本参数以URL编码后的值发送
                    StringBody stringBody = null;
                    try {
                        // If creating a part fails, the trace is printed and that field is skipped
                        // while the rest of the body is still sent.
                        stringBody = new StringBody(HttpUtil.urlEncode(params.get(key)), Charset.forName("UTF-8"));
                        entity.addPart(key, stringBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    baseRequestParams.put(key, HttpUtil.urlEncode(params.get(key)));
                }
            }
            ((HttpPost) request).setEntity(entity);
            // Only the POST is kept in the inherited request field.
            this.request = request;
        }

        HttpResponse response = null;
        StatusLine statusLine = null;
        try {
            // An httpMethod other than GET or POST leaves request null, so execute throws, the
            // catch prints it and null is returned.
            response = client.execute(request);
            statusLine = response.getStatusLine();
            result = EntityUtils.toString(response.getEntity());
            Log.i(logTag, "StatusLine when invoke api-->" + httpUrl + ", statusLine-->" + statusLine.toString());
            Log.i(logTag, "Response when invoke api-->" + httpUrl + ", response-->" + result);
            // Only status 200 returns the body; any other status or an exception ends in null.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                Log.i(logTag, "Invoke open api Successfully-->" + result);
                return result;
            } else {
                Log.e(logTag, "Invoke open api unsuccessfully-->" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(logTag, "Invoke open api unsuccessfully-->");
        return null;
    }

    @Override
    public boolean handleResult(Bundle values) {
        if (values != null) {
            // The verifier arrives with the values returned after the user approves; without it
            // nothing is exchanged and false is returned.
            String verifier = values.getString("oauth_verifier");
            if (verifier != null) {
                // get Access Token
                RequestParams params4AccessToken = new RequestParams();
                params4AccessToken.putAll(ApiUtil.commonParams());
                params4AccessToken.put("oauth_consumer_key", session.getAppKey());
                // Uses the request token from getAuthUrl, so a successful getAuthUrl call on this
                // same instance must come first.
                params4AccessToken.put("oauth_token", requestToken);
                params4AccessToken.put("oauth_verifier", verifier);
                // Same layout of signed string as in request, but fixed to GET and keyed with the
                // request token secret instead of the access token secret.
                String sign =
                        HttpUtil.sign(new StringBuffer("GET&").append(HttpUtil.urlEncode(accessTokenUrl)).append("&").append(HttpUtil.urlEncode(HttpUtil.encodeParams(params4AccessToken))).toString(), HttpUtil.urlEncode(session.getAppSecret()), HttpUtil.urlEncode(requestTokenSecret));
                StringBuffer urlSb = new StringBuffer(accessTokenUrl);
                urlSb.append("?").append(HttpUtil.encodeParams(params4AccessToken)).append("&oauth_signature=").append(HttpUtil.urlEncode(sign));
                HttpClient accessTokenClient = HttpUtil.createClient(context, urlSb.toString());
                HttpGet accessTokenGet = new HttpGet(urlSb.toString());
                try {
                    HttpResponse accessTokenResponse = accessTokenClient.execute(accessTokenGet);
                    StatusLine statusLine = accessTokenResponse.getStatusLine();
                    String accessTokenResult = EntityUtils.toString(accessTokenResponse.getEntity());
                    Log.i(logTag, "StatusLine while get Access Token-->" + statusLine);
                    Log.i(logTag, "Response while get Access Token received");
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        // The reply is parsed as a query string, e.g.
                        // oauth_token=T&oauth_token_secret=S becomes a Bundle holding both keys.
                        Bundle accessTokenBundle = ApiUtil.parseQuery(accessTokenResult);
                        String accessToken = accessTokenBundle.getString("oauth_token");
                        if (accessToken != null) {
                            session.setAccessToken(accessToken);
                            // The token secret becomes the session key, which request uses as the
                            // second signing key.
                            session.setSessionKey(accessTokenBundle.getString("oauth_token_secret"));
                            // Saved before the name lookup so the token survives a failed lookup,
                            // and set first because request only runs once isAuthorized() passes.
                            session.save();

                            session.setUserName(fetchScreenName());
                            session.save();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    @Override
    public String getAuthUrl() {
        // get Request Token
        RequestParams params = new RequestParams();
        // There is no token yet, so the signature below is keyed by the app secret only, with null
        // as the token secret.
        params.putAll(ApiUtil.commonParams());
        params.put("oauth_consumer_key", session.getAppKey());
        String sign =
                HttpUtil.sign(new StringBuffer("GET&").append(HttpUtil.urlEncode(requestTokenUrl)).append("&").append(HttpUtil.urlEncode(HttpUtil.encodeParams(params))).toString(), HttpUtil.urlEncode(session.getAppSecret()), null);
        StringBuffer urlSb = new StringBuffer(requestTokenUrl);
        urlSb.append("?").append(HttpUtil.encodeParams(params));
        urlSb.append("&oauth_signature=").append(HttpUtil.urlEncode(sign));
        // The request-token call is made on the calling thread and blocks until it returns, before
        // any URL is produced.
        HttpClient requestTokenClient = HttpUtil.createClient(context, urlSb.toString());
        HttpGet requestTokenGet = new HttpGet(urlSb.toString());
        try {
            HttpResponse requestTokenResponse = requestTokenClient.execute(requestTokenGet);
            StatusLine statusLine = requestTokenResponse.getStatusLine();
            String requestTokenResult = EntityUtils.toString(requestTokenResponse.getEntity());
            Log.i(logTag, "StatusLine while get Request Token-->" + statusLine.toString());
            Log.i(logTag, "Response while get Request Token received");
            // The status code is not checked here; success depends only on the parsed body holding
            // oauth_token.
            if (requestTokenResult != null) {
                Bundle requestTokenBundle = ApiUtil.parseQuery(requestTokenResult);
                requestToken = requestTokenBundle.getString("oauth_token");
                if (requestToken != null) {
                    requestTokenSecret = requestTokenBundle.getString("oauth_token_secret");
                    // The request token is appended as it is, while the redirect URI is
                    // url-encoded.
                    StringBuffer url = new StringBuffer(authorizeUrl).append("?oauth_token=").append(requestToken).append("&clientType=phone").append("&oauth_callback=").append(HttpUtil.urlEncode(session.getRedirectUri()));
                    return url.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An exception, or a reply without oauth_token, returns null and leaves requestToken null.
        return null;
    }

    @Override
    public int getProviderId() {
        return 1011;
    }

    @Override
    public void logout() {
        session.clear();
    }
}
