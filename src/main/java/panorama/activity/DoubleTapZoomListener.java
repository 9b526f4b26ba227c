/*
 * Toggles the playback zoom on a single-pointer double tap, about the centre of the root layout.
 * It zooms up to maxScale, or back to a scale of 1 if the current scale is already close to
 * maxScale.
 */
package panorama.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renrolin.MotionEventHelper;

class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
    final PlaybackActivity playbackActivity;

    DoubleTapZoomListener(PlaybackActivity playbackActivity) {
        this.playbackActivity = playbackActivity;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (MotionEventHelper.getPointerCount(event) < 2) {
            int w = this.playbackActivity.rootLayout.getWidth();
            int h = this.playbackActivity.rootLayout.getHeight();
            // The 0.01 margin counts a scale near maxScale as fully zoomed. For example,
            // scaleBaseX 1 with maxScale 3 gives a factor of 3, while scaleBaseX 2.995 resets with
            // a factor of 1/2.995.
            if (this.playbackActivity.scaleBaseX + 0.01d < this.playbackActivity.maxScale) {
                float factor = this.playbackActivity.maxScale / this.playbackActivity.scaleBaseX;
                this.playbackActivity.zoomAbout(w / 2, h / 2, factor, factor);
            } else {
                float factor = 1.0f / this.playbackActivity.scaleBaseX;
                this.playbackActivity.zoomAbout(w / 2, h / 2, factor, factor);
            }
        }
        return true;
    }
}
