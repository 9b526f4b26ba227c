package panorama.dialog;

/**
 * Told which button closed a {@link ConfirmDialog}: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public interface DialogCallback {
	/**
	 * which is BUTTON_POSITIVE only for the OK button; BACK and Cancel both give BUTTON_NEGATIVE.
	 */
	void onDialogButton(int which);
}
