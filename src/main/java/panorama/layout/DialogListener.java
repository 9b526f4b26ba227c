/*
 * Receives a dialog's result id; OrientationDialog sends -1 on cancel.
 */
package panorama.layout;

public interface DialogListener {
     public void onDialogResult(int resultId, OrientationDialog dialog);
}
