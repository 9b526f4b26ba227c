/*
 * Binds the gallery's entries in the activity's images list to ZoomImageViews. A view shows the
 * decoded full-size preview at the current position, the cached thumbnail at other positions, or a
 * placeholder when no thumbnail is loaded. A view comes from the recycled convertView first, then
 * from the activity's imageViews list by position, and only then is created and appended to that
 * list. Each bind of a loaded item restarts the delayed message 1904 on the activity's handler,
 * and GalleryHandler then decodes the preview for the selected item.
 */
package panorama.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.landeza.cache.GifContent;
import com.ui.ZoomImageView;

class GalleryAdapter extends BaseAdapter {
    final GalleryActivity galleryActivity;

    GalleryAdapter(GalleryActivity activity) {
        this.galleryActivity = activity;
    }

    @Override
    public int getCount() {
        return this.galleryActivity.images.size();
    }

    @Override
    public Object getItem(int position) {
        return this.galleryActivity.images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A position past the end of images, for example after the list shrinks, gets a null view.
        if (position < this.galleryActivity.images.size()) {
            GifContent content = this.galleryActivity.images.get(position);
            if (convertView != null) {
                view = convertView;
            } else if (position < this.galleryActivity.imageViews.size()) {
                view = (View) this.galleryActivity.imageViews.get(position);
            } else {
                view = new ZoomImageView(this.galleryActivity);
                view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                this.galleryActivity.imageViews.add(view);
            }
            ZoomImageView image = (ZoomImageView) view;
            image.setPosition(position);
            image.setFrameSize(parent.getWidth(), parent.getHeight());
            if (content.thumb != null) {
                // previewBitmap replaces the thumbnail only at the position it was decoded for,
                // which message 1904 records in currentPosition.
                if (this.galleryActivity.currentPosition == position && this.galleryActivity.previewBitmap != null) {
                    image.setBitmap(this.galleryActivity.previewBitmap);
                } else {
                    image.setBitmap(content.thumb);
                }
                image.setZoomEnabled(true);
                image.fitParent();
                // schedule loading the full-size image of the selection
                this.galleryActivity.handler.removeMessages(1904);
                // Pending 1904 messages are dropped first, so fast scrolling triggers only one
                // full-size decode, 500 ms after the last bind of a loaded item.
                this.galleryActivity.handler.sendEmptyMessageDelayed(1904, 500);
            } else {
                // Without a thumbnail, the placeholder is shown centred inside the frame and
                // zooming is disabled.
                image.setZoomEnabled(false);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setBitmap(this.galleryActivity.placeholderBitmap);
            }
        }
        return view;
    }
}
