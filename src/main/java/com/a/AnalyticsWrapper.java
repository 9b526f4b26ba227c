/*
 * Routes analytics session start, session end and event logging to the Flurry agent through one
 * shared instance that is created lazily.
 */
package com.a;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public final class AnalyticsWrapper
{
	private static AnalyticsWrapper instance = null;


	private AnalyticsWrapper()
	{
	}


	public static AnalyticsWrapper getInstance()
	{
		// Creates the instance on the first call and returns that same object on every later call.
		if (instance == null)
			instance = new AnalyticsWrapper();
		return instance;
	}


	public void startSession(Context context)
	{
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
	}


	public void logEvent(String key, Map param)
	{
		// A null map logs the bare event through the single-argument overload instead of passing
		// an empty parameter set.
		if (param == null)
			FlurryAgent.logEvent(key);
		else
			FlurryAgent.logEvent(key, param);
	}


	public void endSession(Context context)
	{
		FlurryAgent.onEndSession(context);
	}
}
