package panorama.activity.share;

/**
 * Hears the end of a platform sign-in, on the UI thread.
 */
public interface ShareAuthCallback {
	/**
	 * platformId goes to Platform.getByType, so it is a ShareUtils.getPlatformId id.
	 */
	void onAuthResult(int platformId, boolean success);
}
