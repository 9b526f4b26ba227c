package app.sns.util;

/**
 * JSON reading of the Tumblr provider.
 */
public class JsonUtil {

	/** One top-level field of a JSON object text; null when absent. */
	public static String getValue(String json, String key) {
		// Null both for a missing key and for text that is no JSON object.
		return app.oauth.util.JsonUtil.getString(json, key);
	}
}
