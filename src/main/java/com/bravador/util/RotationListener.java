/*
 * Adapts the platform orientation listener to OrientationManager by passing every reported angle,
 * 0 to 359 or unknown, straight to dispatchOrientation.
 */
package com.bravador.util;

import android.content.Context;
import android.view.OrientationEventListener;

class RotationListener extends OrientationEventListener
{

	final OrientationManager manager;

	RotationListener(OrientationManager orientationmanager, Context context, int rate)
	{
		super(context, rate);
		manager = orientationmanager;
	}

	@Override
	public void onOrientationChanged(int orientation)
	{
		manager.dispatchOrientation(orientation);
	}

}
