/*
 * A dialog in the CommonDialog style that shows a spinner beside a line of white text on a dark
 * translucent panel. setText changes the text while the dialog shows.
 */
package com.ixrario.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrario.R;

/**
 * 加载中对话框：转圈加一行文字
 */
public class LoadingDialog extends Dialog {
	private TextView mTextView;

	public LoadingDialog(Context context, String text) {
		super(context, R.style.CommonDialog);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// The 0xCC alpha makes the black panel about 80% opaque.
		layout.setBackgroundColor(0xCC000000);
		// These paddings are raw pixels, not dp.
		layout.setPadding(40, 30, 40, 30);
		layout.addView(new ProgressBar(context));
		mTextView = new TextView(context);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setTextSize(15);
		mTextView.setPadding(24, 0, 0, 0);
		mTextView.setText(text);
		layout.addView(mTextView);
		setContentView(layout);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}
}
