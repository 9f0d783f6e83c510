/*
 * Writes info-level log lines under one fixed tag; only this package can use it.
 */
package com.ixrario.util;

import android.util.Log;

// 日志
class L {
	static void i(String msg) {
		Log.i("ixrario", msg);
	}
}
