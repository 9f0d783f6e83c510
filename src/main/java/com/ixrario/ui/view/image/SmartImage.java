/*
 * Contract for a source that produces a Bitmap from an Android Context.
 */
package com.ixrario.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 图片加载接口
 */
public interface SmartImage {
    public Bitmap getBitmap(Context context);
}
