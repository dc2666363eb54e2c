/* Stand-in for the Youmi ads SDK (outside code that can't be had here): loads no ads. */
package net.youmi.android.diy;

import android.content.Context;

public class DiyManager {

	public static void initAdObjects(Context context) {
	}
}
