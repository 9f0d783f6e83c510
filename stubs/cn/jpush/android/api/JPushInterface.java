// Stand-in for the push service's client API: keeps the alias the app sets.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
	private static String sAlias;

	/**
	 * Unlike JPush, this stub only stores the alias; it never contacts a server or calls the
	 * callback.
	 */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		sAlias = alias;
	}
}
