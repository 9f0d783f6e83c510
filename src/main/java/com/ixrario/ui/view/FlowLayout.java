/*
 * onMeasure and onLayout walk the visible children with the same wrapping rule, the first to total
 * the size and the second to place them. The two must stay in step, or children land outside the
 * measured area. No spacing is added between children.
 */
package com.ixrario.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right and starts a new row when the next child does not fit.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width means no limit, so every child stays on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// The x > 0 test puts a child wider than the row on a row of its own, instead of
			// leaving an empty row before it.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth();
			usedWidth = Math.max(usedWidth, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// Example: with 100 px of room and children 60, 50 and 30 wide and 20 tall, the rows hold
		// 60 and then 50+30, giving 80 by 40 before padding.
		setMeasuredDimension(
				resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The right edge of the usable space, in this view's own coordinates.
		int maxX = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			// Same rule as in onMeasure, offset by the left padding.
			if (x > getPaddingLeft() && x + w > maxX) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + child.getMeasuredHeight());
			x += w;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
