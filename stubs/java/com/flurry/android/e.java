package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK's session/event entry points (obfuscated class
 * com.flurry.android.e), which no registry serves. Only the four calls AnalyticsWrapper makes;
 * they do nothing.
 */
public final class e {
	/** Starts a session with the given API key. */
	public static void a(Context context, String apiKey) {
	}

	/** Logs an event. */
	public static void a(String event) {
	}

	/** Logs an event with parameters. */
	public static void a(String event, Map params) {
	}

	/** Ends the session. */
	public static void a(Context context) {
	}
}
