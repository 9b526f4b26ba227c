/*
 * Base for the login providers: each subclass creates the session in its constructor, and the
 * shared methods here read it, so session must be set before any of them runs. The request field
 * holds the HTTP call that cancel aborts.
 */
package app.oauth;

import app.oauth.session.OAuthSession;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class OAuthProvider {
	protected OAuthSession session;
	protected Context context;
	protected HttpUriRequest request;
	
	public OAuthProvider(Context context) {
		this.context = context;
	}

	public boolean canRefresh() {
		return true;
	}
	
	public int getStatus() {
		return session.getStatus();
	}
	
	public void logout() {
		session.clear();
	}
	
	public void cancel() {
		if (request != null) {
			request.abort();
		}
	}
	
	/**
	 * A TOKEN_EXPIRED session counts as authorized only if canRefresh returns true. Subclasses may
	 * override canRefresh to refresh the token over the network, so this check can block.
	 */
	protected boolean isAuthorized() {
		boolean isAuthorized = false;
		
		switch (session.getStatus()) {
		case OAuthSession.UNAUTHORIZED:
			break;
		case OAuthSession.TOKEN_EXPIRED:
			if (canRefresh()) isAuthorized = true;
			break;
		default:
			isAuthorized = true;
			break;
		}
		
		return isAuthorized;
	}

	public abstract String request(String url, String method, RequestParams params);

	public abstract boolean handleResult(Bundle data);

	public abstract String getAuthUrl();

	public abstract String getRedirectUri();

	public abstract int getProviderId();
}
