/*
 * Returns a new random UUID in its standard 36-character hyphenated text form.
 */
package com.norromex.showsound.utility;

import java.util.UUID;

public class StringHelper {
	public static String randomGUID() {
		return UUID.randomUUID().toString();
	}
}
