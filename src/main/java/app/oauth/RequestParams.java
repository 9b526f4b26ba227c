package app.oauth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Ordered string parameters; adding a key again replaces its value in its first place.
 */
public class RequestParams {
	/**
	 * Insertion order is what encodeUrl, buildEntity and buildAuthHeader send; signing sorts a
	 * copy of the keys instead.
	 */
	private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		params.put(key, value);
	}

	public void put(String key, String value) {
		add(key, value);
	}

	public void addAll(RequestParams other) {
		// Keys already here keep their place and take the other's value; new keys are appended in
		// the other's order.
		params.putAll(other.params);
	}

	public void putAll(RequestParams other) {
		addAll(other);
	}

	public void remove(String key) {
		params.remove(key);
	}

	/** A copy of the keys in order; the caller may sort it. */
	public ArrayList<String> getKeys() {
		return new ArrayList<String>(params.keySet());
	}

	public List<String> keys() {
		return getKeys();
	}

	public String getValue(String key) {
		return params.get(key);
	}

	public String get(String key) {
		return getValue(key);
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
