package panorama.activity;

import android.view.View;
import android.widget.AdapterView;

class GalleryClickListener implements AdapterView.OnItemClickListener {
    final GalleryActivity galleryActivity;

    GalleryClickListener(GalleryActivity activity) {
        this.galleryActivity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Acts only on an item whose id is Long.MIN_VALUE; the adapter ids are positions, so its
        // own items never match.
        if (id == -9223372036854775808L) {
            // Toggles between View.VISIBLE (0) and View.GONE (8).
            if (this.galleryActivity.toolsVisibility != 0) {
                this.galleryActivity.setToolsVisibility(0);
            } else {
                this.galleryActivity.setToolsVisibility(8);
            }
        }
    }
}
