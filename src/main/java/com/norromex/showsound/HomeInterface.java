/*
 * Home screen calls: transaction string, tab refresh, current sound bytes.
 */
package com.norromex.showsound;

public interface HomeInterface {
	String getTransaction();

	void refreshTabs();

	byte[] getCurrentSound();
}
