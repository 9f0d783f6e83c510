/*
 * Base for data objects that report changes: notifyUI posts the key each subclass supplies to
 * DTNotificationCenter.
 */
package com.ixrario.bean;

import com.dtlib.model.c.tool.DTNotificationCenter;

// 数据基类：每个数据对象有自己的通知 key，数据变化后通过 notifyUI 通知界面刷新
public abstract class GUData {
	public GUData() {
	}

	public abstract String getNotificationKey();

	public void notifyUI() {
		DTNotificationCenter.getInstance().postNotification(getNotificationKey());
	}
}
