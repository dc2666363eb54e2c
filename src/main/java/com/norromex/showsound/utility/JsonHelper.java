/*
 * Parses text with org.json and copies the tree: toMap(String) accepts only a top-level object,
 * and toValue recurses into objects and arrays, keeping every other value as parsed.
 */
package com.norromex.showsound.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON to nested Maps and ArrayLists; whole numbers come out as Integer (Long when too big).
 */
public class JsonHelper {
	public static Map<String, Object> toMap(String json) {
		try {
			Object obj = new JSONTokener(json).nextValue();
			if (obj instanceof JSONObject) {
				return toMap((JSONObject) obj);
			}
		} catch (Exception e) {
		}
		// A top-level array or scalar, or text that fails to parse, yields null, because every
		// exception is swallowed.
		return null;
	}
	
	public static Map<String, Object> toMap(JSONObject object) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.opt(key)));
		}
		return map;
	}
	
	private static Object toValue(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.opt(i)));
			}
			return list;
		}
		// JSON null becomes Java null, so the key stays in the map with a null value.
		if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
