package panorama.dialog;

/**
 * Told which button closed a confirm dialog: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 * Given to {@link ConfirmDialog} as its callback.
 */
public interface OnConfirmListener extends DialogCallback {
	void onConfirm(int which);

	@Override
	default void onDialogButton(int which) {
		// Lets an OnConfirmListener be passed wherever a DialogCallback is expected.
		onConfirm(which);
	}
}
