/* Stand-in for the Getui push SDK (outside code that can't be had here): receives no pushes. */
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {

	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}
}
