/*
 * Turns raw device angles into 90-degree rotation steps and passes both to registered callbacks. A
 * single shared instance owns one RotationListener: start creates it, enable and disable switch
 * sensor delivery, and stop disables it and drops it so the next start creates a new one. start
 * alone does not enable it.
 */
package com.bravador.util;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;

public class OrientationManager {

    private ArrayList<OrientationCallback> callbacks = new ArrayList<OrientationCallback>();
    private static OrientationManager instance = null;
    private OrientationEventListener listener = null;
    private int orientation = 0;
    private int rotation = 0;
    private int offset = 0;

    private OrientationManager() {
    }

    public static OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    private OrientationEventListener createListener(Context context, int rate) {
    	return new RotationListener(this, context, rate);
    }
    
    /**
     * Called by RotationListener for every sensor reading; ORIENTATION_UNKNOWN, reported when the
     * device lies flat, is ignored.
     */
    protected void dispatchOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        if (!callbacks.isEmpty()) {
            for (OrientationCallback cb : callbacks) {
                if (cb != null) {
                    cb.onRotation(orientation);
                }
            }
        }
        // Angles close to a diagonal are ambiguous and do not change the rotation step.
        boolean ignoreOffset = (orientation > 40 && orientation < 50) ||
                (orientation > 130 && orientation < 140) ||
                (orientation > 220 && orientation < 230) ||
                (orientation > 310 && orientation < 320);
        if (!ignoreOffset) {
            this.orientation = orientation;
            // Rounds to the nearest multiple of 90 and adds the offset. An angle of 100 gives 145
            // / 90 = 1, so 90. An angle of 350 gives 395 / 90 = 4, so 360, which wraps to 0. With
            // offset 90, an angle of 100 gives 180.
            int newRotation = ((this.orientation + 45) / 90 * 90 + offset) % 360;
            if (newRotation != rotation) {
                if (!callbacks.isEmpty()) {
                    for (OrientationCallback cb : callbacks) {
                        if (cb != null) {
                            cb.onRotationStep(rotation, newRotation);
                        }
                    }
                }
                // Stored after the callbacks run, so during onRotationStep getRotation still
                // returns the old step.
                rotation = newRotation;
            }
        }
    }

    public void stop(Context context) {
        if (listener != null) {
            listener.disable();
            listener = null;
        }
    }

    public void start(Context context, int mode) {
        if (listener == null) {
            listener = createListener(context, mode);
        }
    }

    public void addCallback(OrientationCallback callback) {
        // Null and duplicate callbacks are ignored, so each registered callback is notified once
        // per reading.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void enable() {
        if (listener != null) {
            listener.enable();
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void removeCallback(OrientationCallback callback) {
        callbacks.remove(callback);
    }

    public void disable() {
        if (listener != null) {
            listener.disable();
        }
    }

    public int getRotation() {
        return rotation;
    }
}
