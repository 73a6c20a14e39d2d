package com.b.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Returns this value if filled (not empty/not "null" string) otherwise null
	 * this is because JSONObject returns a "null" string when a field is null...
	 * @param value
	 */
	static String nullIfEmpty(String value) {
		// Both the literal "null" text and an empty string become null, so callers only need a
		// null check.
		if("null".equals(value) == true || "".equals(value) == true)
			return null;

		return value;
	}

	/**
	 * @param obj
	 * @param key
	 * @throws JSONException 
	 */
	public static String getStringOrNull(JSONObject obj, String key) throws JSONException {
		return nullIfEmpty(obj.getString(key));
	}

	/**
	 * @param obj
	 * @param key
	 */
	public static String optStringOrNull(JSONObject obj, String key) {
		// optString yields an empty string for a missing key, which becomes null here.
		return nullIfEmpty(obj.optString(key));
	}

}
