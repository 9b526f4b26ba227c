/*
 * Holds the views of one home-page ball: the container that HomeAnimator moves and resizes, its
 * thumbnail and its title.
 */
package panorama.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ItemHolder {
    int index;
    final HomePageActivity homePage;
    View container;
    ImageView thumbnail;
    TextView title;

    ItemHolder(HomePageActivity homePage, View container, ImageView thumbnail, TextView title) {
        this.homePage = homePage;
        this.container = container;
        this.thumbnail = thumbnail;
        this.title = title;
    }
}
