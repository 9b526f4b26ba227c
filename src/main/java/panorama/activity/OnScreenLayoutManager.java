/*
 * A shared single instance that lets at most one on-screen overlay show at a time and hides or
 * reveals a container view opposite to it. The container and the fade animations come from
 * setContainer, which must be called with a non-null group before show. show then toggles the
 * given overlay and fades the container out while an overlay is up and back in when none is.
 */
package panorama.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import panorama.layout.OnScreenLayout;

/**
 * Used to manage all onscreen views.
 *
 */
public class OnScreenLayoutManager {
    /**
     * Static, and loaded only when missing during a non-null setContainer call. A null container
     * clears them, so the next container reloads them from its own context.
     */
    private static Animation fadeInAnimation = null;
    private static Animation fadeOutAnimation = null;
    private OnScreenLayout currentOverlay;
    private static OnScreenLayoutManager instance = null;

    private ViewGroup container;

    private OnScreenLayoutManager() {
        Log.v("OnScreenLayoutManager","create OnScreenLayoutManager");
    }

    public static OnScreenLayoutManager getInstance() {
        if (instance == null) {
            instance = new OnScreenLayoutManager();
        }
        return instance;
    }

    public void setContainer(Context context,ViewGroup viewGroup) {
        if (viewGroup == null) {
            // Passing null drops the container and both animations.
            container = null;
            fadeInAnimation = null;
            fadeOutAnimation = null;
        } else {
            if (container != viewGroup) {
                container = viewGroup;
            }
            if (fadeInAnimation == null) {
                fadeInAnimation = AnimationUtils.loadAnimation(context,R.anim.fadein);
            }
            if (fadeOutAnimation == null) {
                fadeOutAnimation = AnimationUtils.loadAnimation(context,R.anim.fadeout);
            }
        }
    }

    public void show(OnScreenLayout overlay) {
        if (overlay != null) {
            if (currentOverlay != null) {
                // A different overlay replaces the current one, which is hidden first. The same
                // overlay falls through and is toggled below.
                if (!overlay.equals(currentOverlay)) {
                    currentOverlay.hide();
                    currentOverlay = null;
                }
            }
            currentOverlay = overlay;
            if (!currentOverlay.isShowing()) {
                currentOverlay.show();
            } else {
                currentOverlay.hide();
                currentOverlay = null;
            }
            // The container does the reverse of the overlay: it is gone while an overlay reports
            // showing and visible when none does.
            if (currentOverlay != null && currentOverlay.isShowing()) {
                container.startAnimation(fadeOutAnimation);
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
                container.startAnimation(fadeInAnimation);
            }
        }
    }

    public OnScreenLayout getCurrentOverlay() {
        return currentOverlay;
    }
}
