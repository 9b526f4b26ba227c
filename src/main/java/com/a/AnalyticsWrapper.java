package com.a;

import android.content.Context;

import com.flurry.android.e;

import java.util.Map;

public final class AnalyticsWrapper
{
	private static AnalyticsWrapper instance = null;


	private AnalyticsWrapper()
	{
	}


	public static AnalyticsWrapper getInstance()
	{
		// Lazily created on first call without synchronization, so concurrent first calls can each
		// build an instance.
		if (instance == null)
			instance = new AnalyticsWrapper();
		return instance;
	}


	public void startSession(Context context)
	{
		e.a(context, "YOUR_FLURRY_API_KEY");
	}


	public void logEvent(String key, Map param)
	{
		if (param == null)
			e.a(key);
		else
			e.a(key, param);
	}


	public void endSession(Context context)
	{
		e.a(context);
	}
}
