package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK's session/event entry points. Only the four calls
 * AnalyticsWrapper makes; they do nothing.
 */
public final class FlurryAgent {
	/** Starts a session with the given API key. */
	public static void onStartSession(Context context, String apiKey) {
	}

	/** Logs an event. */
	public static void logEvent(String event) {
	}

	/** Logs an event with parameters. */
	public static void logEvent(String event, Map params) {
	}

	/** Ends the session. */
	public static void onEndSession(Context context) {
	}
}
