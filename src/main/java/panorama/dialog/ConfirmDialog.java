/*
 * Shows a message with two buttons and turns every close into one callback value: the OK button
 * gives BUTTON_POSITIVE, while the other button and a cancel give BUTTON_NEGATIVE. The setters
 * only store values. Dialog runs onCreate on the first show, and onCreate copies those values into
 * the views, so the setters must be called before show.
 */
package panorama.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import panorama.activity.R;

/**
 * Confirm dialog with a message and OK/Cancel buttons. The button pressed is reported to the
 * callback; BACK reports BUTTON_NEGATIVE, so callers that reset state in the callback always get it.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * When non-null, this text wins over messageId.
	 */
	private String message;
	private int messageId;
	private int positiveId = R.string.common_ok;
	private int negativeId = R.string.cancel;
	private DialogCallback callback;

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		// Registered here so that a cancel also reaches report.
		setOnCancelListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);
		TextView text = (TextView) findViewById(R.id.confirm_message);
		if (message != null) {
			text.setText(message);
		} else if (messageId != 0) {
			text.setText(messageId);
		}
		Button ok = (Button) findViewById(R.id.confirm_ok);
		ok.setText(positiveId);
		ok.setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.confirm_cancel);
		cancel.setText(negativeId);
		cancel.setOnClickListener(this);
	}

	/**
	 * Clearing message lets the resource show; a later setMessage(String) still wins, because
	 * onCreate checks message first.
	 */
	public void setMessage(int resId) {
		messageId = resId;
		message = null;
	}

	public void setMessage(String text) {
		message = text;
	}

	public void setPositiveButton(int resId) {
		positiveId = resId;
	}

	public void setPositiveText(int resId) {
		positiveId = resId;
	}

	public void setNegativeButton(int resId) {
		negativeId = resId;
	}

	public void setNegativeText(int resId) {
		negativeId = resId;
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	public void setOnConfirmListener(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// dismiss does not fire the cancel listener, so each button press reports exactly once.
		dismiss();
		// Any clicked view other than the OK button counts as negative.
		report(v.getId() == R.id.confirm_ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		report(DialogInterface.BUTTON_NEGATIVE);
	}

	private void report(int which) {
		if (callback != null) {
			callback.onDialogButton(which);
		}
	}
}
