/* Stand-in for the Umeng exchange ads SDK (outside code that can't be had here): the tip-count listener type. */
package com.umeng.newxp.controller;

public class XpListenersCenter {

	public interface NTipsChangedListener {
		void onChanged(int numberOfTips);
	}
}
