/*
 * Robolectric tests of the OAuth provider layer, run against the application context. The first
 * test checks the HMAC-SHA1 signature, the signature base string and the Authorization header
 * against a published example. The second checks how RequestParams replaces values while keeping
 * key order. The others build a fresh provider with the same app key to act as a restart, so what
 * they assert comes only from what handleResult, logout or a refresh stored. The refresh test
 * fetches the authorize URL with redirects off and feeds the parameters in the redirect back into
 * handleResult.
 */
package app.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.oauth.session.OAuthSession;
import app.sns.oauth.NeteaseProvider;
import app.sns.oauth.SinaOAuth;
import app.sns.oauth.SohuOAuth;
import app.sns.util.HttpUtil;

import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider layer: OAuth 1 signing, parameters, the stored session, expiry and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
	/**
	 * Every provider built here uses this one context, so they all read and write the same stored
	 * sessions.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The arguments must come in key, value pairs; an odd count throws
	 * ArrayIndexOutOfBoundsException when it reads the last key's value.
	 */
	private static Bundle bundle(String... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
		return b;
	}

	// Twitter's "Creating a signature" example.
	@Test
	public void oauth1SignatureAndHeaderMatchKnownVector() {
		// The parameters go in unsorted, with status first, yet the expected base string ends with
		// status, so the assertion passes only if encodeParams sorts the keys.
		RequestParams params = new RequestParams();
		params.add("status", "Hello Ladies + Gentlemen, a signed OAuth request!");
		params.add("include_entities", "true");
		params.add("oauth_consumer_key", "xvz1evFS4wEEPTGEFPHBog");
		params.add("oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg");
		params.add("oauth_signature_method", "HMAC-SHA1");
		params.add("oauth_timestamp", "1318622958");
		params.add("oauth_token", "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd");
		params.add("oauth_version", "1.0");
		// The parameter string is encoded a second time inside the base string, so each value is
		// percent-encoded twice: a space becomes %20 in the parameter string and %2520 in the
		// base.
		String base = "POST&" + HttpUtil.encode("https://api.twitter.com/1.1/statuses/update.json") + "&"
				+ HttpUtil.encode(HttpUtil.encodeParams(params));
		assertTrue(base.endsWith("%26status%3DHello%2520Ladies%2520%252B%2520Gentlemen%252C%2520a%2520signed%2520OAuth%2520request%2521"));
		// The signing key is built here from the consumer secret and the token secret, so a change
		// to the encoding or to how the key is joined shows up as a different signature.
		String signature = HttpUtil.sign(base, "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw",
				"LsukesMgRwP8rfpOu3erTl4C94tRXMEQjU6YOh0gV");
		assertEquals("hCtSmYh+iHYCEqBWrE7C7hYmtUk=", signature);
		// Sohu's form: secrets encoded by the caller.
		assertEquals(signature, app.oauth.util.HttpUtil.sign(base, "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw",
				"LsukesMgRwP8rfpOu3erTl4C94tRXMEQjU6YOh0gV"));
		// The header holds only the oauth_ parameters, which here are in both added and
		// alphabetical order, with the signature last and percent-encoded, so '+' and '=' become
		// %2B and %3D.
		assertEquals("OAuth oauth_consumer_key=\"xvz1evFS4wEEPTGEFPHBog\", "
				+ "oauth_nonce=\"kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg\", oauth_signature_method=\"HMAC-SHA1\", "
				+ "oauth_timestamp=\"1318622958\", oauth_token=\"379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd\", "
				+ "oauth_version=\"1.0\", oauth_signature=\"hCtSmYh%2BiHYCEqBWrE7C7hYmtUk%3D\"",
				HttpUtil.buildAuthHeader(params, signature));
	}

	// Renren and Sohu merge a copy back into the caller's params.
	@Test
	public void requestParamsReplaceInPlaceAndKeepOrder() {
		// put on a key that is not there appends it, so the order is b, upload, a.
		RequestParams params = new RequestParams();
		params.add("b", "1");
		params.add("upload", "/x.jpg");
		params.put("a", "2");
		RequestParams copy = new RequestParams();
		copy.addAll(params);
		copy.remove("upload");
		copy.add("b", "3");
		copy.add("sig", "s");
		// putAll overwrites b at its old place and appends sig at the end; upload stays in params
		// because putAll only adds and replaces, while the removal touched the copy alone.
		params.putAll(copy);
		assertEquals(Arrays.asList("b", "upload", "a", "sig"), params.getKeys());
		assertEquals("3", params.get("b"));
		assertEquals(null, copy.getValue("upload"));
	}

	@Test
	public void signInIsKeptAcrossRestartUntilLogout() {
		NeteaseProvider netease = new NeteaseProvider(context, "key", "secret", "http://localhost/cb");
		// The stored session is what makes the provider built next read AUTHORIZED.
		assertTrue(netease.handleResult(bundle("access_token", "t1", "refresh_token", "r1", "expires_in", "3600")));
		NeteaseProvider restarted = new NeteaseProvider(context, "key", "secret", "http://localhost/cb");
		assertEquals(OAuthSession.AUTHORIZED, restarted.getStatus());
		// logout clears what was stored, so a provider built afterwards starts UNAUTHORIZED.
		restarted.logout();
		assertEquals(OAuthSession.UNAUTHORIZED, new NeteaseProvider(context, "key", "secret", "x").getStatus());
		// A session stored for another app key is not used.
		netease.handleResult(bundle("access_token", "t1", "expires_in", "0"));
		assertEquals(OAuthSession.UNAUTHORIZED, new NeteaseProvider(context, "other", "secret", "x").getStatus());
	}

	@Test
	public void refusedSignInStoresNothing() {
		// A callback carrying an error, or for SohuOAuth a denied parameter, makes handleResult
		// answer false, and the fresh providers below show that nothing was saved.
		SinaOAuth sina = new SinaOAuth(context, "key", "secret", "http://localhost/cb");
		assertFalse(sina.handleResult(bundle("error", "access_denied", "error_code", "21330")));
		SohuOAuth sohu = new SohuOAuth(context, "key", "secret", "http://localhost/cb");
		assertFalse(sohu.handleResult(bundle("denied", "x")));
		assertEquals(OAuthSession.UNAUTHORIZED, new SinaOAuth(context, "key", "secret", "x").getStatus());
		assertEquals(OAuthSession.UNAUTHORIZED, new SohuOAuth(context, "key", "secret", "x").getStatus());
	}

	// Needs the stand-in server: signs in, lets the token lapse, and refreshes it on the next call.
	@Test
	public void expiredTokenIsRefreshedWhereTheProviderCan() throws Exception {
		String redirect = "http://localhost/cb";
		NeteaseProvider netease = new NeteaseProvider(context, "key", "secret", redirect);
		DefaultHttpClient browser = new DefaultHttpClient();
		// With redirects off, the Location header that carries the result to the callback URL can
		// be read directly.
		browser.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
		HttpResponse answer = browser.execute(new HttpGet(netease.getAuthUrl()));
		String location = answer.getFirstHeader("Location").getValue();
		assertTrue(location.startsWith(redirect));
		// The parameters follow '#' when the redirect uses a fragment and '?' otherwise;
		// parseQuery turns what follows into the Bundle that handleResult expects.
		Bundle values = app.oauth.util.ApiUtil.parseQuery(location.substring(location.indexOf(location.contains("#") ? '#' : '?') + 1));
		assertTrue(netease.handleResult(values));
		String token = netease.session.getAccessToken();
		// A negative expires-in, once saved, puts the expiry in the past, so the status reads
		// TOKEN_EXPIRED at once.
		netease.session.setExpiresIn(-1);
		netease.session.save();
		// The token lapses while the app runs on.
		assertEquals(OAuthSession.TOKEN_EXPIRED, netease.getStatus());

		NeteaseProvider restarted = new NeteaseProvider(context, "key", "secret", redirect);
		assertEquals(OAuthSession.TOKEN_EXPIRED, restarted.getStatus());
		// isAuthorized must refresh with the stored refresh token and save the result, because the
		// instance built next loads an AUTHORIZED session with a different access token.
		assertTrue(restarted.isAuthorized());
		NeteaseProvider again = new NeteaseProvider(context, "key", "secret", redirect);
		assertEquals(OAuthSession.AUTHORIZED, again.getStatus());
		assertNotEquals(token, again.session.getAccessToken());

		// A lapsed token of a provider that cannot refresh means signing in again.
		SinaOAuth sina = new SinaOAuth(context, "key", "secret", redirect);
		// No refresh token is given here, so the lapsed session reads UNAUTHORIZED, where
		// NeteaseProvider read TOKEN_EXPIRED.
		sina.handleResult(bundle("access_token", "t", "expires_in", "-1", "uid", "1"));
		assertEquals(OAuthSession.UNAUTHORIZED, new SinaOAuth(context, "key", "secret", redirect).getStatus());
	}
}
