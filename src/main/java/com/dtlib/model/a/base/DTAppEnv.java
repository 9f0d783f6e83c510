/*
 * Keeps one static Context; getContext returns null until setContext has run.
 */
package com.dtlib.model.a.base;

import android.content.Context;

// 应用环境：保存全局的 Context，启动时由 MainActivity 设置
public class DTAppEnv {
	private static Context sContext;

	public static void setContext(Context context) {
		sContext = context;
	}

	public static Context getContext() {
		return sContext;
	}
}
