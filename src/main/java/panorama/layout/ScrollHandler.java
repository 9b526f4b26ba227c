/*
 * Handles message 1 from switchToHorizontal, scrolling to stride times (selectedPosition - 2) plus
 * half an item, e.g. stride 178, position 5 and width 150 give 609.
 */
package panorama.layout;

import android.os.Handler;
import android.os.Message;

class ScrollHandler extends Handler {
	final EffectChooseLayout layout;

	ScrollHandler(EffectChooseLayout layout) {
		super();
		this.layout = layout;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			layout.landscapeScroll.scrollTo((layout.itemWidth + layout.itemSpacing)
					* (layout.selectedPosition - 2) + layout.itemWidth / 2, 0);
			break;
		}
	}
}
