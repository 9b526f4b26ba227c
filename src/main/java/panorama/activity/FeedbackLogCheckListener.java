/*
 * Saves the feedback screen's checkbox state as the "feedback_with_system_log" preference each
 * time it changes, so the choice persists without a separate save step.
 */
package panorama.activity;

import android.widget.CompoundButton;

import com.bravador.util.PreferenceHelper;

class FeedbackLogCheckListener implements CompoundButton.OnCheckedChangeListener {
    final FeedbackActivity activity;

    FeedbackLogCheckListener(FeedbackActivity feedbackActivity) {
        this.activity = feedbackActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceHelper.putBoolean("feedback_with_system_log", isChecked);
    }
}
