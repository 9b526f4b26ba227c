/*
 * An animation-done callback that starts the stored intent from the home page, once the animation
 * it is attached to has finished.
 */
package panorama.activity;

import android.content.Intent;

class IntentLauncher implements OnAnimationDone {
    final HomePageActivity homePage;
    private final Intent intent;

    IntentLauncher(HomePageActivity homePage, Intent intent) {
        this.homePage = homePage;
        this.intent = intent;
    }

    @Override
    public void onDone() {
        this.homePage.startActivity(this.intent);
    }
}
