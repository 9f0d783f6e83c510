/*
 * Builds a Toast by hand: a padded LinearLayout holds one centered TextView with its drawable
 * above the text, and the toast is shown at the center of the screen.
 */
package com.ixrario.ui.a1common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtlib.model.a.base.DTAppEnv;

public class UICommon {
    /**
     * A short toast with the icon above the text, shown with the app-wide context of DTAppEnv.
     */
    public static void showTips(int drawableResId, String text) {
        // The views and the toast are all built from this Context, so tips can only be shown after
        // DTAppEnv.setContext has run.
        Context context = DTAppEnv.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(0xCC000000);
        layout.setPadding(30, 20, 30, 20);
        TextView textView = new TextView(context);
        // The second of the four drawable slots is the top one.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, drawableResId, 0, 0);
        textView.setCompoundDrawablePadding(10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        layout.addView(textView);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
