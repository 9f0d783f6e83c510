/*
 * A single registry maps string keys to lists of java.util.Observer and is reached through the
 * lazily built getInstance. addObserver and the two removeObserver forms edit those lists.
 * postNotification walks the list for a key and calls update with two null arguments, on the
 * caller's own thread and before it returns.
 */
package com.dtlib.model.c.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

// 通知中心：按 key 登记观察者，postNotification 同步调用该 key 下每个观察者的 update
public final class DTNotificationCenter {
	/**
	 * volatile lets the double-checked lock in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile DTNotificationCenter sSingleton;

	private final HashMap<String, ArrayList<Observer>> mObservers = new HashMap<String, ArrayList<Observer>>();

	private DTNotificationCenter() {
	}

	public static DTNotificationCenter getInstance() {
		if (sSingleton == null) {
			synchronized (DTNotificationCenter.class) {
				if (sSingleton == null) {
					sSingleton = new DTNotificationCenter();
				}
			}
		}
		return sSingleton;
	}

	public void addObserver(String key, Observer observer) {
		ArrayList<Observer> list = mObservers.get(key);
		if (list == null) {
			list = new ArrayList<Observer>();
			mObservers.put(key, list);
		}
		// Adding the same observer twice under one key is ignored, so each post updates it once.
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public void removeObserver(String key, Observer observer) {
		ArrayList<Observer> list = mObservers.get(key);
		if (list != null) {
			// An unknown key, or an observer missing from the list, leaves everything unchanged.
			list.remove(observer);
		}
	}

	// 从所有 key 中移除
	public void removeObserver(Observer observer) {
		// Emptied lists stay in the map under their keys.
		for (ArrayList<Observer> list : mObservers.values()) {
			list.remove(observer);
		}
	}

	public void postNotification(String key) {
		ArrayList<Observer> list = mObservers.get(key);
		// Posting a key that nobody registered does nothing.
		if (list == null) {
			return;
		}
		// 观察者可能在 update 中增删登记，所以遍历副本
		for (Observer observer : new ArrayList<Observer>(list)) {
			observer.update(null, null);
		}
	}
}
