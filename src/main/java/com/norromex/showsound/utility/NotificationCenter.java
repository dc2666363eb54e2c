/*
 * Keeps one lazily created, process-wide registry that maps each name to its observers in the
 * order they were added. A post calls update(null, data) on each of them, so observers always see
 * a null Observable.
 */
package com.norromex.showsound.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * Named notifications: postNotification hands its object to every observer of that name.
 */
public class NotificationCenter {
	private static NotificationCenter instance = null;
	private HashMap<String, List<Observer>> observers = new HashMap<String, List<Observer>>();
	
	public static NotificationCenter defaultCenter() {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		return instance;
	}
	
	public void addObserver(String name, Observer observer) {
		// Lists are created on the first add and stay in the map even once emptied.
		if (!observers.containsKey(name)) {
			observers.put(name, new ArrayList<Observer>());
		}
		// An observer added twice is notified twice and needs two removals, since remove drops
		// only one occurrence.
		observers.get(name).add(observer);
	}
	
	public void removeObserver(String name, Observer observer) {
		if (observers.containsKey(name)) {
			observers.get(name).remove(observer);
		}
	}
	
	public void postNotification(String name, Object data) {
		if (observers.containsKey(name)) {
			// a copy, since an observer may remove itself
			for (Observer observer : new ArrayList<Observer>(observers.get(name))) {
				observer.update(null, data);
			}
		}
	}
}
