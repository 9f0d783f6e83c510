/*
 * Static helpers that convert dp to pixels with the display density and test whether a string is
 * null or empty.
 */
package com.ixrario.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class CommonUtil {

    /**
     * dp转像素
     */
    public static int dpToPx(Resources res, int dp) {
        // The cast truncates: 3 dp at density 1.5 gives 4.5, which is returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics());
    }

    /**
     * 判断字符串是否为空
     */
    public static boolean isNull(String params) {
        return params == null || params.length() == 0;
    }

}
