/*
 * Passes only the left edge of new bounds to the host's updateVisibleRange; the other three edges
 * are ignored.
 */
package panorama.layout;

import com.ui.BoundsListener;

class LayoutListener implements BoundsListener {

    final EffectChooseLayout host;

    LayoutListener(EffectChooseLayout host) {
        this.host = host;
    }

    public void onBoundsChanged(int left, int top, int right, int bottom) {
        host.updateVisibleRange(left);
    }
}
