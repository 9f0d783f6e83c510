/*
 * GUData that also holds an ordered list of child GUData, which may contain duplicates; subclasses
 * still supply the key.
 */
package com.ixrario.bean;

import java.util.ArrayList;

// 数据列表
public abstract class GUDataGroup extends GUData {
	protected ArrayList<GUData> mDatasList = new ArrayList<GUData>();

	public int size() {
		return mDatasList.size();
	}

	public void clear() {
		mDatasList.clear();
	}

	public void add(GUData data) {
		mDatasList.add(data);
	}

	/**
	 * Removes only the first equal entry.
	 */
	public void remove(GUData data) {
		mDatasList.remove(data);
	}
}
