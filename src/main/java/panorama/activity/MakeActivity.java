/*
 * Activity with no content of its own that removes itself from ActivityStack before the base
 * teardown on destroy.
 */
package panorama.activity;

import android.os.Bundle;

public class MakeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }
}
