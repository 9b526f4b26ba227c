package app.oauth.util;

import org.json.JSONObject;

/**
 * Reads one top-level field of a JSON object text.
 */
public class JsonUtil {

	/** The field as a string; null when absent or the text is no JSON object. */
	public static String extractString(String json, String key) {
		try {
			// A missing key, null text or text that is no JSON object all give null.
			return new JSONObject(json).optString(key, null);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getString(String json, String key) {
		return extractString(json, key);
	}

	/** The field as an int; -1 when absent or the text is no JSON object. */
	public static int extractInt(String json, String key) {
		try {
			// A stored -1 looks the same as a missing field.
			return new JSONObject(json).optInt(key, -1);
		} catch (Exception e) {
			return -1;
		}
	}

	public static int getInt(String json, String key) {
		return extractInt(json, key);
	}
}
