/*
 * Toggles the gallery tools between VISIBLE and GONE when a click arrives with the id
 * Long.MIN_VALUE; any other click id is ignored.
 */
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
        if (id == Long.MIN_VALUE) {
            // Any state other than VISIBLE, including INVISIBLE, counts as hidden here.
            if (this.galleryActivity.toolsVisibility != View.VISIBLE) {
                this.galleryActivity.setToolsVisibility(View.VISIBLE);
            } else {
                this.galleryActivity.setToolsVisibility(View.GONE);
            }
        }
    }
}
