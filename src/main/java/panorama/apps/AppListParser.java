/*
 * Turns the text of a JSON application list into AppItem objects for one locale. parseApps appends
 * either applications_zh (for zh_CN) or applications_en (for other locales) to the shared
 * applications_all array, then buildItems reads each object's localized name and description plus
 * its logo path and URL. JSON errors are printed and skipped, never thrown.
 */
package panorama.apps;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListParser {

	/**
	 * 根据应用列表的内容，获取应用项的列表
	 */
	public static ArrayList parseApps(String appsContent, Locale locale) {
		// Null input gives null, and so does an empty merged array; entries that all fail still
		// give an empty list.
		if (null == appsContent) {
			return null;
		}

		// 处理软件列表文件，获取JSON文本
		if (appsContent.startsWith("\ufeff")) {
			// A leading U+FEFF byte-order mark is not JSON, so it is dropped before parsing.
			appsContent = appsContent.substring(1);
		}

		JSONArray appList = null;

		try {
			JSONObject rootObj = new JSONObject(appsContent);

			// If this array exists but the locale array below is missing, appList keeps the shared
			// entries and they are still built.
			appList = rootObj.getJSONArray("applications_all");

			// 中国地区中特定应用的列表
			if (locale.equals(Locale.CHINA)) {
				JSONArray zhList = rootObj.getJSONArray("applications_zh");
				int zhListLen = zhList.length();
				for (int i = 0; i < zhListLen; i++) {
					appList.put(zhList.getJSONObject(i));
				}
			}
			// 其他地区中特定应用的列表
			else {
				// Any locale other than exactly zh_CN, including zh_TW, takes this branch; locale
				// must not be null, since equals is called on it.
				JSONArray enList = rootObj.getJSONArray("applications_en");
				int enListLen = enList.length();
				for (int i = 0; i < enListLen; i++) {
					appList.put(enList.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ((null != appList) && (appList.length() > 0)) {
			return buildItems(appList, locale);
		}

		return null;
	}

	private static ArrayList buildItems(JSONArray appJsonArray, Locale locale) {

		ArrayList result = new ArrayList();

		int length = appJsonArray.length();
		for (int i = 0; i < length; i++) {

			JSONObject itemJson = null;
			try {
				itemJson = appJsonArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (null != itemJson) {

				String appName = null;
				String appDesc = null;
				String logoPath = null;
				String appUrl = null;

				if (locale.equals(Locale.CHINA)) {
					try {
						appName = itemJson.getString("app_name_zh");
						appDesc = itemJson.getString("app_desc_zh");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						appName = itemJson.getString("app_name_en");
						appDesc = itemJson.getString("app_desc_en");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// A missing logo or URL key drops the entry, while a missing name or description
				// only leaves that field null.
				try {
					logoPath = itemJson.getString("app_logo_path");
					appUrl = itemJson.getString("app_url");

					result.add(new AppItem(appName, appDesc, logoPath, appUrl));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

}
