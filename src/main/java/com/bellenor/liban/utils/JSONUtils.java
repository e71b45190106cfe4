/*
 * Wraps the optional getters of org.json so callers always get a usable value. An absent key or a
 * JSON null becomes an empty string, array or object.
 */
package com.bellenor.liban.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Getters that never return null: a missing key or a JSON null gives an empty value.
 */
public class JSONUtils {

	public static String optStringNotNull(JSONObject json, String key) {
		// optString would give the text "null" for a JSON null
		return json.isNull(key) ? "" : json.optString(key, "");
	}

	public static JSONArray optJSONArrayNotNull(JSONObject json, String key) {
		final JSONArray res = json.optJSONArray(key);
		// A value of another type under the key, such as a string, also yields a fresh empty
		// array, not one shared between calls.
		return res != null ? res : new JSONArray();
	}

	public static JSONObject optJSONObjectNotNull(JSONObject json, String key) {
		final JSONObject res = json.optJSONObject(key);
		return res != null ? res : new JSONObject();
	}
}
