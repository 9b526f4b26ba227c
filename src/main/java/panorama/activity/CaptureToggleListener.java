/*
 * Toggles the capture grid on each click by flipping the activity's gridEnabled flag and applying
 * the new value to the grid's visibility.
 */
package panorama.activity;

import android.view.View;

class CaptureToggleListener implements View.OnClickListener {
    final CaptureActivity activity;

    CaptureToggleListener(CaptureActivity activity) {
    	this.activity = activity;
	}
	@Override
    public void onClick(View v) {
        activity.gridEnabled = !activity.gridEnabled;
        activity.setGridVisible(activity.gridEnabled);
    }
}
