/* Stand-in for the Youmi offers SDK (outside code that can't be had here): the points balance, kept in
 * preferences "youmi_points"; it starts at 0 and nothing adds to it, so nothing is ever paid. */
package net.youmi.android.offers;

import android.content.Context;
import android.content.SharedPreferences;

public class PointsManager {

	private SharedPreferences mPrefs;

	private PointsManager(Context context) {
		mPrefs = context.getSharedPreferences("youmi_points", 0);
	}

	public static PointsManager getInstance(Context context) {
		return new PointsManager(context);
	}

	public void registerNotify(PointsChangeNotify notify) {
	}

	public void unRegisterNotify(PointsChangeNotify notify) {
	}

	public int queryPoints() {
		return mPrefs.getInt("points", 0);
	}

	public boolean spendPoints(int amount) {
		int points = queryPoints();
		if (points < amount) {
			return false;
		}
		return mPrefs.edit().putInt("points", points - amount).commit();
	}
}
