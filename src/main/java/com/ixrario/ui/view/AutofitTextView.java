/*
 * Keeps the XML size as the upper bound and refits whenever the text, the minimum or the width
 * changes. refit measures the text with a throwaway StaticLayout at each candidate size and
 * applies the first size whose line count fits.
 */
package com.ixrario.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks its text from the size given in XML, one pixel at a time, until it fits in its width
 * within maxLines, but never below the minimum size.
 */
public class AutofitTextView extends TextView {
	private float mMaxTextSize;
	private float mMinTextSize;

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
		// The minimum starts equal to the maximum, so nothing shrinks until setMinTextSize lowers
		// it.
		mMinTextSize = mMaxTextSize;
	}

	/** In sp. */
	public void setMinTextSize(int minSize) {
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minSize,
				getResources().getDisplayMetrics());
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refit();
		}
	}

	private void refit() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// The width is 0 before the first layout, so fitting waits for onSizeChanged.
		if (width <= 0) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		while (size > mMinTextSize) {
			paint.setTextSize(size);
			if (new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false)
					.getLineCount() <= getMaxLines()) {
				break;
			}
			size--;
		}
		// Example: with a maximum of 20 px, a minimum of 14.5 px and no fit, sizes 20 down to 15
		// are tried, size ends at 14, and the clamp applies 14.5 untested.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMinTextSize));
	}
}
