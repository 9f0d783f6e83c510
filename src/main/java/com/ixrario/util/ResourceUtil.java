/*
 * Looks up drawables by name at run time, in the app's own package.
 */
package com.ixrario.util;

import android.content.Context;

public class ResourceUtil {
	/**
	 * 按名字取 drawable 的资源 ID，不存在时为 0
	 */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
