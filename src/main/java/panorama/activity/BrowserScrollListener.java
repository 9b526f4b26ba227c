/*
 * Tracks the list's scroll position and uses it to drive thumbnail loading. Dragging cancels any
 * load, and a load for the visible rows starts when scrolling stops or reaches either end of the
 * list.
 */
package panorama.activity;

import android.widget.AbsListView;

class BrowserScrollListener implements AbsListView.OnScrollListener {
    final BrowserActivity activity;

    BrowserScrollListener(BrowserActivity activity) {
    	this.activity = activity;
	}

	@Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnail loading is cancelled as soon as the user starts dragging, before any load is
        // asked for.
        if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
            activity.cancelThumbnailLoading();
        }else if(scrollState == SCROLL_STATE_IDLE 
                || firstVisibleItem == 0 
                || firstVisibleItem + visibleItemCount == totalItemCount) {
            // Besides the idle state, a fling that reaches the top or the bottom also loads; for
            // example, first 10 with 5 visible out of 15 total counts as the end.
            activity.loadPhotos(firstVisibleItem, visibleItemCount);
        }
    }

    /**
     * Latest values from onScroll, read when the scroll state changes.
     */
    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;
}
