package com.norromex.showsound.utility;

import java.util.Date;
import java.util.Map;

public class EncodeHelper {
	/**
	 * Puts the value only when it is not null; a Date goes in as seconds since 1970.
	 */
	public static void encode(Map dic, String key, Object value) {
		if (value == null) return;
		if (value instanceof Date) {
			value = ((Date) value).getTime() / 1000.0;
		}
		dic.put(key, value);
	}
}
