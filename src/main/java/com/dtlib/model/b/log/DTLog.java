/*
 * Writes messages to the Android log under one fixed tag.
 */
package com.dtlib.model.b.log;

import android.util.Log;

// 日志
public class DTLog {
	private static final String TAG = "DTLog";

	// 记录一个不应发生的情况及其调用位置
	public static void logError() {
		// Index 0 is the frame of logError itself, so index 1 is the method that called it.
		StackTraceElement[] st = new Throwable().getStackTrace();
		Log.e(TAG, "error at " + (st.length > 1 ? st[1] : "?"));
	}

	public static void sign(String text) {
		Log.i(TAG, String.valueOf(text));
	}
}
