/* Stand-in for the Youmi offers SDK (outside code that can't be had here): the balance listener type. */
package net.youmi.android.offers;

public interface PointsChangeNotify {
	void onPointBalanceChange(int pointsBalance);
}
