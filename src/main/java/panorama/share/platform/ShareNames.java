package panorama.share.platform;

/**
 * The share platforms, filled by WSApplication from resources: names are the lowercase platform
 * ids (as ShareUtils.getPlatformName answers), viewNames the display names, in the same order.
 */
public class ShareNames {
	/**
	 * Starts empty; names[i] and viewNames[i] always describe the same platform.
	 */
	public static String[] names = new String[0];
	public static String[] viewNames = new String[0];
}
