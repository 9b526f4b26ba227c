package panorama.share.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import app.oauth.OAuthProvider;
import app.oauth.RequestParams;
import app.oauth.session.OAuthSession;
import app.oauth.util.JsonUtil;
import app.sns.oauth.FacebookProvider;
import app.sns.oauth.KaixinProvider;
import app.sns.oauth.NeteaseProvider;
import app.sns.oauth.QzoneProvider;
import app.sns.oauth.RenrenProvider;
import app.sns.oauth.SinaOAuth;
import app.sns.oauth.SohuOAuth;
import app.sns.oauth.TencentOAuth;
import app.sns.oauth.TumblrOAuth;
import app.sns.oauth.TwitterOAuth;
import panorama.activity.share.AuthActivity;
import panorama.activity.share.ShareAuthCallback;

/**
 * One share platform: its OAuth provider with the app's key, secret and redirect URI, sign-in,
 * upload and follow. One instance per platform, kept for the life of the process, because the
 * OAuth 1 providers keep the request token between getAuthUrl and handleResult.
 */
public class Platform {

	// ======================================================================================
	// The per-platform table. Keys, secrets and accounts are placeholders (no real key is made);
	// the redirect URIs are placeholders for the ones registered with each platform.
	// Upload and follow URLs are the platforms' public API endpoints that upload() and follow()
	// reach (for renren the provider always posts to its restserver URL, the call is the
	// "method" parameter; twitter and facebook take the part after their base URL).
	// A null follow URL means the platform has no follow call.
	// ======================================================================================
	private static final int NAME = 0, KEY = 1, SECRET = 2, REDIRECT = 3, UPLOAD = 4, FOLLOW = 5, ACCOUNT = 6;

	/**
	 * Lookups match by NAME, so row order does not matter; every row needs all seven columns, with
	 * null for an absent follow call and account.
	 */
	private static final String[][] TABLE = {
		{ "sina", "YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET", "http://redirect.example.com/sina",
			"https://api.weibo.com/2/statuses/upload.json",
			"https://api.weibo.com/2/friendships/create.json", "YOUR_SINA_ACCOUNT" },
		{ "tencent", "YOUR_TENCENT_APP_KEY", "YOUR_TENCENT_APP_SECRET", "http://redirect.example.com/tencent",
			"https://open.t.qq.com/api/t/add_pic",
			"https://open.t.qq.com/api/friends/add", "YOUR_TENCENT_ACCOUNT" },
		{ "renren", "YOUR_RENREN_APP_KEY", "YOUR_RENREN_APP_SECRET", "http://redirect.example.com/renren",
			"https://api.renren.com/restserver.do/", // method=photos.upload
			"https://api.renren.com/restserver.do/", // method=pages.becomeFan
			"YOUR_RENREN_PAGE_ID" },
		{ "twitter", "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET", "http://redirect.example.com/twitter",
			"https://api.twitter.com/1.1/statuses/update_with_media.json",
			"https://api.twitter.com/1.1/friendships/create.json", "YOUR_TWITTER_ACCOUNT" },
		{ "facebook", "YOUR_FACEBOOK_APP_ID", "YOUR_FACEBOOK_APP_SECRET", "http://redirect.example.com/facebook",
			"https://graph.facebook.com/me/photos",
			null, null },
		{ "qzone", "YOUR_QZONE_APP_ID", "YOUR_QZONE_APP_KEY", "http://redirect.example.com/qzone",
			"https://graph.qq.com/photo/upload_pic",
			null, null },
		{ "tumblr", "YOUR_TUMBLR_CONSUMER_KEY", "YOUR_TUMBLR_CONSUMER_SECRET", "http://redirect.example.com/tumblr",
			"https://api.tumblr.com/v2/blog/USER_NAME.tumblr.com/post", // the provider puts in the user's blog name
			"https://api.tumblr.com/v2/user/follow", "YOUR_TUMBLR_ACCOUNT.tumblr.com" },
		{ "kaixin", "YOUR_KAIXIN_APP_KEY", "YOUR_KAIXIN_APP_SECRET", "http://redirect.example.com/kaixin",
			"https://api.kaixin001.com/records/add.json",
			null, null },
		{ "netease", "YOUR_NETEASE_APP_KEY", "YOUR_NETEASE_APP_SECRET", "http://redirect.example.com/netease",
			"https://api.t.163.com/statuses/upload.json", // then NETEASE_UPDATE with the image url
			"https://api.t.163.com/friendships/create.json", "YOUR_NETEASE_ACCOUNT" },
		{ "sohu", "YOUR_SOHU_APP_KEY", "YOUR_SOHU_APP_SECRET", "http://redirect.example.com/sohu",
			"https://api.t.sohu.com/statuses/upload.json",
			"https://api.t.sohu.com/friendships/create/YOUR_SOHU_ACCOUNT.json", "YOUR_SOHU_ACCOUNT" },
	};

	/** Netease's second upload step: posts the text with the url statuses/upload.json answered. */
	private static final String NETEASE_UPDATE = "https://api.t.163.com/statuses/update.json";

	/** Largest image sent without scaling, in KB: on slow mobile networks, then on fast ones. */
	private static final int SIZE_LIMIT_SLOW = 200;
	/**
	 * Pairs of platform id and limit in KB; an id missing here keeps the slow limit even on a fast
	 * network.
	 */
	private static final int[][] SIZE_LIMITS = {
		{ 1000, 5120 }, { 1001, 4096 }, { 1002, 8192 }, { 1003, 3072 }, { 1004, 4096 },
		{ 1007, 4096 }, { 1008, 10240 }, { 1009, 4096 }, { 1010, 5120 }, { 1011, 5120 },
	};
	// ======================================================================================

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	private final Context context;
	private final String[] row;
	private final int type;
	private final OAuthProvider provider;

	/**
	 * type is derived from the name, and the upload and follow switches key on it.
	 */
	private Platform(Context context, String[] row) {
		this.context = context;
		this.row = row;
		this.type = ShareUtils.getPlatformId(row[NAME]);
		this.provider = createProvider(context, row);
	}

	private static OAuthProvider createProvider(Context context, String[] row) {
		String name = row[NAME];
		if (name.equals("sina")) return new SinaOAuth(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("tencent")) return new TencentOAuth(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("renren")) return new RenrenProvider(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("twitter")) return new TwitterOAuth(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("facebook")) return new FacebookProvider(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("qzone")) return new QzoneProvider(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("tumblr")) return new TumblrOAuth(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("kaixin")) return new KaixinProvider(context, row[KEY], row[SECRET], row[REDIRECT]);
		if (name.equals("netease")) return new NeteaseProvider(context, row[KEY], row[SECRET], row[REDIRECT]);
		// Any name not matched above gets the Sohu provider; only names from the table reach this
		// method.
		return new SohuOAuth(context, row[KEY], row[SECRET], row[REDIRECT]);
	}

	/**
	 * The platform named by its id in {@link ShareNames#names}, or null for a name with no
	 * provider. Like DataCache, it is made again only for another application context.
	 */
	public static synchronized Platform getByName(Context context, String name) {
		Platform platform = platforms.get(name);
		// Cached per name; a different application context makes a new instance, and any state the
		// old provider kept, such as an OAuth 1 request token, is lost.
		if (platform == null || platform.context != context.getApplicationContext()) {
			// Reset so a name with no table row returns null.
			platform = null;
			for (String[] row : TABLE) {
				if (row[NAME].equals(name)) {
					// Stored with the application context, which is what the check above compares.
					platform = new Platform(context.getApplicationContext(), row);
					platforms.put(name, platform);
				}
			}
		}
		return platform;
	}

	/** The platform of a {@link ShareUtils#getPlatformId} id. */
	public static Platform getByType(Context context, int type) {
		return getByName(context, ShareUtils.getPlatformName(type));
	}

	public String getName() {
		return row[NAME];
	}

	/** The provider that signs in; the sign-in screen drives it. */
	public OAuthProvider getProvider() {
		return provider;
	}

	/** Reads the stored session only (no network): an expired token that can be refreshed counts. */
	public boolean isLoggedIn() {
		return provider.getStatus() != OAuthSession.UNAUTHORIZED;
	}

	public void logout() {
		provider.logout();
	}

	/** Aborts the upload in flight. */
	public void clearSession() {
		provider.cancel();
	}

	/** Largest file sent as it is, in KB, for a {@link ShareUtils#getNetworkType} type. */
	public int getSizeLimit(int networkType) {
		// Only network type 2 uses the per-platform limits; every other type gets 200 KB. Tumblr,
		// id 1008, on type 2 allows 10240 KB.
		int limit = SIZE_LIMIT_SLOW;
		if (networkType == 2) {
			for (int[] size : SIZE_LIMITS) {
				// No break: if an id were listed twice, its last entry would win.
				if (size[0] == type) limit = size[1];
			}
		}
		return limit;
	}

	/**
	 * Posts the image with the text; blocks, so it runs on the queue's thread. The image is
	 * already scaled by the queue, scaleMode is not sent.
	 */
	public boolean upload(String text, String path, int scaleMode) {
		RequestParams params = new RequestParams();
		// The full URL from the table; renren, twitter and facebook replace it below with the
		// method or path the provider resolves.
		String url = row[UPLOAD];
		switch (type) {
		case 1000: // sina
		case 1011: // sohu
			params.add("status", text);
			params.add("pic", path);
			break;
		case 1001: // tencent
			params.add("content", text);
			params.add("clientip", "127.0.0.1");
			params.add("pic", path);
			break;
		case 1002: // renren
			params.add("method", "photos.upload");
			params.add("caption", text);
			params.add("upload", path);
			url = "photos.upload";
			break;
		case 1003: // twitter
			params.add("status", text);
			params.add("media[]", path);
			url = "statuses/update_with_media";
			break;
		case 1004: // facebook
			params.add("message", text);
			params.add("source", path);
			url = "me/photos";
			break;
		case 1007: // qzone
			params.add("photodesc", text);
			params.add("picture", path);
			break;
		case 1008: // tumblr
			params.add("type", "photo");
			params.add("caption", text);
			params.add("data", path);
			break;
		case 1009: // kaixin
			params.add("content", text);
			params.add("pic", path);
			break;
		case 1010: // netease: the image first, then a status carrying its url
			params.add("pic", path);
			// The first request uploads the image; a null answer fails the upload before any
			// status is posted.
			String image = provider.request(url, "POST", params);
			if (image == null) return false;
			// Fresh params, so the status request does not send the image again.
			params = new RequestParams();
			// The status is the text, a space, then the url of the uploaded image.
			params.add("status", text + " " + JsonUtil.getString(image, "upload_image_url"));
			url = NETEASE_UPDATE;
			break;
		}
		// Any non-null answer counts as success; the response body is not checked.
		return provider.request(url, "POST", params) != null;
	}

	/** Follows the app's account; blocks, so callers run it off the UI thread. */
	public boolean follow() {
		String url = row[FOLLOW];
		// Facebook, qzone and kaixin have no follow URL, so for them this always returns false.
		if (url == null) return false;
		RequestParams params = new RequestParams();
		// Types not listed, such as sohu with its account already in the URL, post empty params.
		switch (type) {
		case 1000: // sina
		case 1010: // netease
			params.add("screen_name", row[ACCOUNT]);
			break;
		case 1003: // twitter
			params.add("screen_name", row[ACCOUNT]);
			url = "friendships/create";
			break;
		case 1001: // tencent
			params.add("name", row[ACCOUNT]);
			break;
		case 1002: // renren
			params.add("method", "pages.becomeFan");
			params.add("page_id", row[ACCOUNT]);
			url = "pages.becomeFan";
			break;
		case 1008: // tumblr
			params.add("url", row[ACCOUNT]);
			break;
		}
		return provider.request(url, "POST", params) != null;
	}

	/**
	 * Opens the sign-in screen; the callback hears the result on the UI thread.
	 */
	public void share(ShareAuthCallback callback, Activity activity) {
		// Static hand-off: a second sign-in started before the first ends replaces the callback,
		// so only the latest one hears a result.
		AuthActivity.callback = callback;
		Intent intent = new Intent(activity, AuthActivity.class);
		// AuthActivity looks the platform up again by this name.
		intent.putExtra("platform", getName());
		activity.startActivity(intent);
	}
}
