/*
 * Runs PlaybackActivity's deferred layout work on the thread that created it through two message
 * codes. The bounds message re-posts every 100 ms until the root layout has a non-zero size, then
 * fits the image and sets the zoom limit. The snap message re-posts every 30 ms for as long as the
 * activity's isSettling flag stays true.
 */
package panorama.activity;

import android.os.Handler;
import android.os.Message;

class PlaybackHandler extends Handler {

	static final int WHAT_CALCULATE_IMAGE_VIEW_BOUNDS = 1400;

	static final int WHAT_SNAP_TO_BOUNDS = 1401;

	final PlaybackActivity owner;

	PlaybackHandler(PlaybackActivity owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case WHAT_CALCULATE_IMAGE_VIEW_BOUNDS:
				int rootWidth = this.owner.rootLayout.getWidth();
				int rootHeight = this.owner.rootLayout.getHeight();

				if (rootWidth * rootHeight == 0) {
					// layout not measured yet, try again later
					sendEmptyMessageDelayed(WHAT_CALCULATE_IMAGE_VIEW_BOUNDS, 100);
				} else {
					// Drops any other queued bounds messages, such as a second one posted from
					// onConfigurationChanged, so the fit runs once.
					removeMessages(WHAT_CALCULATE_IMAGE_VIEW_BOUNDS);
					this.owner.fitToView(this.owner.fitMode);
					// Without a decoded bitmap, maxScale keeps its previous value.
					if (this.owner.bitmap != null) {
						this.owner.updateMaxScale(rootWidth, rootHeight, this.owner.bitmap.getWidth(), this.owner.bitmap.getHeight());
					}
				}
				break;

			case WHAT_SNAP_TO_BOUNDS:
				if (this.owner.isSettling) {
					this.owner.snapToBounds();
					sendEmptyMessageDelayed(WHAT_SNAP_TO_BOUNDS, 30);
				}
				break;

			default:
				break;
		}
	}
}
