/*
 * A compound layout that inflates view_shortcut_msg into itself once its own XML has been
 * inflated, then shows a GUMessage as a title and a colored subtitle. setMsg needs onFinishInflate
 * to have run first, because it uses the two text views that step looks up.
 */
package com.ixrario.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixrario.R;
import com.ixrario.bean.GUMessage;

import java.text.DecimalFormat;

public final class ShortcutMsgView extends LinearLayout {

	public ShortcutMsgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShortcutMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShortcutMsgView(Context context) {
		super(context);
	}

	public AutofitTextView mTitleTextView;
	public AutofitTextView mSubtitleTextView;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		LayoutInflater.from(getContext()).inflate(R.layout.view_shortcut_msg,
				this);

		mTitleTextView = (AutofitTextView) findViewById(R.id.shortcut_msg_title_textview);
		mSubtitleTextView = (AutofitTextView) findViewById(R.id.shortcut_msg_subtitle_textview);
		mTitleTextView.setMinTextSize(12);
	}

	private GUMessage mMsg;

	public void setMsg(GUMessage msg) {
		mMsg = msg;

		// Titles longer than four characters may wrap onto two lines; shorter ones stay on one.
		if (msg.mTitle.length() > 4) {
			mTitleTextView.setMaxLines(2);
		} else {
			mTitleTextView.setMaxLines(1);
		}

		mTitleTextView.setText(msg.mTitle);
		// Any type other than 1 shows mRQZ followed by 人 in red. Type 1 parses mIncrease as a
		// double, which throws NumberFormatException if it is not numeric.
		if (mMsg.mType != 1) {
			mSubtitleTextView.setText(new StringBuilder(String.valueOf(msg.mRQZ))
					.append("人").toString());
			mSubtitleTextView.setTextColor(Color.RED);

		} else {
			double increase = Double.parseDouble(msg.mIncrease);
			// Always two decimals and at least one integer digit: -1.5 becomes "-1.50%" in green,
			// and 0.256 becomes "0.26%" in red, since zero counts as non-negative.
			DecimalFormat myFormatter = new DecimalFormat("###0.00");
			mSubtitleTextView.setText(new StringBuilder(String.valueOf(myFormatter.format(increase)))
					.append("%").toString());
			if (increase < 0) {
				mSubtitleTextView.setTextColor(Color.GREEN);
			} else {
				mSubtitleTextView.setTextColor(Color.RED);
			}
		}
	}

}
