/*
 * App-wide constants: the photo folder under external storage, resolved once when the class loads,
 * and a WeChat app key.
 */
package com.ixrario.ui.a1common;

import android.os.Environment;

public class Constant {
	// 照片存放文件夹
	public static final String PHOTO_DIR = Environment
			.getExternalStorageDirectory() + "/gutiantian/photo/";

	// 微信appKey
	public static final String WEIXIN_APP_KEY = "WEIXIN_APP_ID_PLACEHOLDER";
}
