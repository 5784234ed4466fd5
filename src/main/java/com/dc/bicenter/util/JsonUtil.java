/*
 * Thin helpers over org.json that parse text into an object or array, serialize an object and read
 * a key as a string.
 */
package com.dc.bicenter.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
	public static JSONObject String2JSONObject(String json) {
		return new JSONObject(json);
	}

	public static JSONArray String2JSONArray(String json) {
		return new JSONArray(json);
	}

	public static String readString(JSONObject obj, String key) {
		return readString(obj, key, null);
	}

	public static String readString(JSONObject obj, String key, String defaultValue) {
		Object val = obj.opt(key);
		// A missing key and an explicit JSON null both give the default; any other value is
		// stringified, so 12 becomes "12".
		return val == null || val == JSONObject.NULL ? defaultValue : val.toString();
	}

	public static String toJson(JSONObject obj) {
		return obj.toString();
	}
}
