/*
 * Runs the gallery activity's deferred work on this handler's thread, chosen by the message code.
 * 1900 loads the image list and 1901 releases resources. 1902, posted by PreloadThread, refreshes
 * the adapter; 1903 starts a preload around the selection; 1904 decodes the selected image's
 * full-size preview. Codes 1902 to 1904 do nothing while the activity's paused flag is set. Each
 * branch that changes the data ends with notifyDataSetChanged, so the gallery rebinds its views
 * through GalleryAdapter. Unknown codes are ignored.
 */
package panorama.activity;

import android.os.Handler;
import android.os.Message;

import com.bravador.util.BitmapUtils;
import com.bravador.util.MediaStorage;

class GalleryHandler extends Handler {
    final GalleryActivity galleryActivity;

    GalleryHandler(GalleryActivity activity) {
        this.galleryActivity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        int selectedPos;
        switch (message.what) {
            case 1900:
                this.galleryActivity.loadImages();
                this.galleryActivity.adapter.notifyDataSetChanged();
                return;
            case 1901:
                this.galleryActivity.releaseResources();
                this.galleryActivity.adapter.notifyDataSetChanged();
                return;
            case 1902:
                if (!this.galleryActivity.paused) {
                    this.galleryActivity.adapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 1903:
                if (!this.galleryActivity.paused) {
                    selectedPos = this.galleryActivity.gallery.getSelectedItemPosition();
                    if (this.galleryActivity.findUnloadedIndex(selectedPos, 2) != -1) {
                        this.galleryActivity.startPreload(selectedPos, 2);
                        return;
                    }
                    return;
                }
                return;
            case 1904:
                if (!this.galleryActivity.paused) {
                    selectedPos = this.galleryActivity.gallery.getSelectedItemPosition();
                    // The selection is -1 when nothing is selected, and it can be out of range
                    // after images shrinks, so it is checked before indexing.
                    if (selectedPos >= 0 && selectedPos < this.galleryActivity.images.size()) {
                        // The preview is decoded again only when the selection has moved or no
                        // preview exists; a repeated 1904 for the same item just rebinds the
                        // views.
                        if (this.galleryActivity.currentPosition != selectedPos || this.galleryActivity.previewBitmap == null) {
                            // The old preview is recycled and the field set to null before
                            // decoding, so if the decode fails, previewBitmap does not point at
                            // the recycled bitmap.
                            BitmapUtils.recycleBitmap(this.galleryActivity.previewBitmap);
                            this.galleryActivity.previewBitmap = null;
                            this.galleryActivity.currentPosition = selectedPos;
                            String fileName = this.galleryActivity.images.get(selectedPos).name;
                            String path = MediaStorage.getPanoramaDir() + fileName;
                            this.galleryActivity.previewBitmap = this.galleryActivity.decodeBitmap(path);
                        }
                        this.galleryActivity.adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
