/*
 * Receives each known raw angle, then the old and new 90-degree steps whenever the step changes.
 */
package com.bravador.util;

public interface OrientationCallback {
    public void onRotation(int orientation);
    public void onRotationStep(int oldStep, int newStep);
}
