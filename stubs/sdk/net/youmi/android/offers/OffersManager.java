/* Stand-in for the Youmi offers SDK (outside code that can't be had here): the wall has no offers and earns nothing. */
package net.youmi.android.offers;

import android.content.Context;
import android.widget.Toast;

public class OffersManager {

	private Context mContext;

	private OffersManager(Context context) {
		mContext = context;
	}

	public static OffersManager getInstance(Context context) {
		return new OffersManager(context);
	}

	public void onAppLaunch() {
	}

	public void onAppExit() {
	}

	public void showOffersWall() {
		Toast.makeText(mContext, "no offers", Toast.LENGTH_SHORT).show();
	}
}
