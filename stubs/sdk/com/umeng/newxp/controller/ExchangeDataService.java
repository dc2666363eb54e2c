/* Stand-in for the Umeng exchange ads SDK (outside code that can't be had here): has no ads, loads nothing. */
package com.umeng.newxp.controller;

import android.content.Context;

public class ExchangeDataService {

	public ExchangeDataService(String slotId) {
	}

	public void preloadData(Context context, XpListenersCenter.NTipsChangedListener listener, int type) {
	}
}
