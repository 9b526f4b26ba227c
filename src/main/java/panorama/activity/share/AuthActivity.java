package panorama.activity.share;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.oauth.OAuthProvider;
import app.oauth.util.ApiUtil;
import panorama.activity.BaseActivity;
import panorama.share.platform.Platform;

/**
 * The sign-in screen of one platform (extra "platform", its name): a WebView on the provider's
 * authorize page that catches the redirect to the redirect URI, hands the redirect's parameters
 * to the provider, and tells {@link #callback} the result.
 */
public class AuthActivity extends BaseActivity {
	/** Set by Platform.share; told once, on the UI thread. */
	public static ShareAuthCallback callback;

	private OAuthProvider provider;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must name a platform in the table, since getByName returns null for any other
		// name.
		provider = Platform.getByName(this, getIntent().getStringExtra("platform")).getProvider();
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect URI itself.
				return catchRedirect(url);
			}
		});
		setContentView(webView);
		// The OAuth 1 providers fetch a request token here, so it runs off the UI thread.
		new Thread() {
			@Override
			public void run() {
				final String url = provider.getAuthUrl();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null authorize URL ends the sign-in as a failure.
						if (url == null) {
							report(false);
						} else {
							webView.loadUrl(url);
						}
					}
				});
			}
		}.start();
	}

	/** A redirect to the redirect URI ends the sign-in; its query and fragment go to the provider. */
	private boolean catchRedirect(String url) {
		// Every other URL, including the provider's own pages, loads normally.
		if (!url.startsWith(provider.getRedirectUri())) {
			return false;
		}
		Uri uri = Uri.parse(url);
		// The fragment's values are put in after the query's, so a key found in both takes the
		// fragment's value.
		final Bundle values = ApiUtil.parseQuery(uri.getEncodedQuery());
		values.putAll(ApiUtil.parseQuery(uri.getEncodedFragment()));
		new Thread() {
			@Override
			public void run() {
				// handleResult runs on a worker thread; only report goes back to the UI thread.
				final boolean success = provider.handleResult(values);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						report(success);
					}
				});
			}
		}.start();
		return true;
	}

	private void report(boolean success) {
		finish();
		// The callback is cleared before it is called, so each sign-in reports at most once even
		// if report runs twice.
		ShareAuthCallback target = callback;
		callback = null;
		if (target != null) {
			target.onAuthResult(provider.getProviderId(), success);
		}
	}
}
