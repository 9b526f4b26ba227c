/*
 * OnScreenLayout.hide calls it last, after the container is hidden.
 */
package panorama.layout;

public interface OnHideListener {
	public void onHidden();
}
