/*
 * On each gallery selection, restarts a delayed preload of nearby images when some are unloaded,
 * and updates the counter text with the position and the image count.
 */
package panorama.activity;

import android.view.View;
import android.widget.AdapterView;

class GallerySelectionListener implements AdapterView.OnItemSelectedListener {
    final GalleryActivity galleryActivity;

    GallerySelectionListener(GalleryActivity activity) {
        this.galleryActivity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.galleryActivity.findUnloadedIndex(position, 2) != -1) {
            // restart the delayed preload of the images around the selection
            this.galleryActivity.handler.removeMessages(1903);
            // Only the last selection within 100 ms reaches code 1903, which reads the selection
            // again when it runs.
            this.galleryActivity.handler.sendEmptyMessageDelayed(1903, 100);
        }
        this.galleryActivity.updateCountText(position, this.galleryActivity.images.size());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
