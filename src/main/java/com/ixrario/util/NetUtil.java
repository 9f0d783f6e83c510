/*
 * Reports whether the device has an active network that is also available, and logs through L when
 * it has none.
 */
package com.ixrario.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	public static boolean isNetConnected(Context context) {
		boolean flag = false;

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Null when no network is active.
		NetworkInfo info = manager.getActiveNetworkInfo();

		if (info != null && info.isAvailable()) {
			flag = true;
		} else {
			flag = false;
			L.i("没有可用网络");
		}

		return flag;
	}

}
