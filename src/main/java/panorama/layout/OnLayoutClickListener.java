/*
 * A click on a layout's container makes the clicked view unclickable, then asks the
 * OnScreenLayoutManager singleton to show that layout.
 */
package panorama.layout;

import android.view.View;

import panorama.activity.OnScreenLayoutManager;

class OnLayoutClickListener implements View.OnClickListener {
	final OnScreenLayout layout;

	OnLayoutClickListener(OnScreenLayout layout) {
		super();
		this.layout = layout;
	}

	@Override
	public void onClick(View v) {
		v.setClickable(false);
		OnScreenLayoutManager.getInstance().show(layout);
	}
}
