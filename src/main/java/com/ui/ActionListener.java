/*
 * Callback interface declaring a single no-argument method, onAnimationEnd.
 */
package com.ui;

public interface ActionListener
{
	public void onAnimationEnd();
}
