/*
 * Loads thumbnails around a gallery position on a background thread, then recycles the thumbnails
 * outside that window. The constructor increments the activity's shared pauseCount and keeps the
 * result as its generation. A later increment, such as from a newer PreloadThread, therefore stops
 * each loop at its next check. Loaded thumbnails are announced with message 1902 before recycling
 * starts.
 */
package panorama.activity;

class PreloadThread extends Thread {
    final GalleryActivity galleryActivity;
    private int centerPosition;
    private int generation = 0;
    private int radius;

    public PreloadThread(GalleryActivity activity, int position, int preloadRadius) {
        this.galleryActivity = activity;
        this.centerPosition = position;
        this.radius = preloadRadius;
        // The generation is taken on the creating thread, before run starts, so a thread
        // constructed later always gets a higher value.
        activity.pauseCount = activity.pauseCount + 1;
        this.generation = activity.pauseCount;
    }

    // Each loop stops as soon as a newer preload thread has been started.
    @Override
    public void run() {
        if (this.galleryActivity.pauseCount == this.generation) {
            this.galleryActivity.loadImageAt(this.centerPosition);
        }
        // With centre 5 and radius 2, positions load in the order 5, 6, 4, 7, 3. Then thumbnails 0
        // to 2, and 8 to the end of the list, are recycled.
        int i = 1;
        while (i < this.radius + 1 && this.galleryActivity.pauseCount == this.generation) {
            this.galleryActivity.loadImageAt(this.centerPosition + i);
            this.galleryActivity.loadImageAt(this.centerPosition - i);
            i++;
        }
        if (this.galleryActivity.pauseCount == this.generation) {
            this.galleryActivity.handler.sendEmptyMessageDelayed(1902, 10);
        }
        for (i = 0; i < this.centerPosition - this.radius && this.galleryActivity.pauseCount == this.generation; i++) {
            this.galleryActivity.images.get(i).recycleThumb();
        }
        i = this.centerPosition + this.radius + 1;
        while (i < this.galleryActivity.images.size() && this.galleryActivity.pauseCount == this.generation) {
            this.galleryActivity.images.get(i).recycleThumb();
            i++;
        }
    }
}
