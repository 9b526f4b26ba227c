package com.ui;

/**
 * The four int arguments have no meaning fixed by this interface; implementers decide it.
 */
public interface BoundsListener {
	public void onBoundsChanged(int arg1, int arg2, int arg3, int arg4);
}
