/*
 * Receives a shake strength, 100 or 10, and the detector that sent it.
 */
package com.bravador.util;

public interface ShakeListener {

	public void onShake(int strength, ShakeDetector sender);
}
