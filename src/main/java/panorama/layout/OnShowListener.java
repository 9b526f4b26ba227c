package panorama.layout;

/**
 * OnScreenLayout.show calls it last, once the container is visible.
 */
public interface OnShowListener {
	public void onShown();
}
