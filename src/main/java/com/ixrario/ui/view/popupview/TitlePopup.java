/*
 * Rebuilds the rows from the added ActionItems every time showUp runs, so items and look fields
 * changed since the last show take effect on the next one. A row click closes the popup and then
 * reports the item and its index to the listener, if one is set.
 */
package com.ixrario.ui.view.popupview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup list of icon-and-text rows. The public look fields (text colour, text size in sp,
 * icon-to-text padding and left padding in pixels) are read when the popup is shown.
 */
public class TitlePopup extends PopupWindow {

	public interface OnItemOnClickListener {
		/** position is the order in which the item was added. */
		void onItemClick(ActionItem item, int position);
	}

	public int mTextColor = Color.BLACK;
	public int mTextSize = 15;
	public int mDrawablePadding = 10;
	public int mTextLeftPadding = 10;

	private final Context mContext;
	private final int mDividerHeight;
	private final ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener mItemOnClickListener;

	/** dividerHeight: pixels of grey line between rows. */
	public TitlePopup(Context context, int width, int height, int dividerHeight) {
		super(width, height);
		mContext = context;
		mDividerHeight = dividerHeight;
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void addAction(ActionItem action) {
		mActionItems.add(action);
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		mItemOnClickListener = onItemOnClickListener;
	}

	/** Shows the popup just above the anchor, aligned with its left edge, or below it when the screen has no room above. */
	public void showUp(View anchor) {
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.LTGRAY);
		for (int i = 0; i < mActionItems.size(); i++) {
			final ActionItem item = mActionItems.get(i);
			final int position = i;
			TextView row = new TextView(mContext);
			row.setBackgroundColor(Color.WHITE);
			row.setText(item.mTitle);
			row.setTextColor(mTextColor);
			row.setTextSize(mTextSize);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
			row.setCompoundDrawablePadding(mDrawablePadding);
			// Left, top and bottom padding use mTextLeftPadding; the right side gets twice that.
			row.setPadding(mTextLeftPadding, mTextLeftPadding, mTextLeftPadding * 2, mTextLeftPadding);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissed first, so the popup is already closed when the listener runs.
					dismiss();
					if (mItemOnClickListener != null) {
						mItemOnClickListener.onItemClick(item, position);
					}
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The grey divider is the container's LTGRAY background showing through these top
			// margins between white rows. Three rows with dividerHeight 1 leave two 1-pixel grey
			// lines.
			params.topMargin = i > 0 ? mDividerHeight : 0;
			list.addView(row, params);
		}
		setContentView(list);
		// Measured with no limits so that its natural height is known before placing it. The
		// window's own size still comes from the constructor.
		list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Example: an anchor whose top is at y = 800 and a list 300 high place the popup at 500.
		// An anchor at y = 40 gives -260, so the popup goes below the anchor.
		int y = location[1] - list.getMeasuredHeight();
		if (y < 0) {
			// No room above (an anchor in the title bar): below it instead.
			y = location[1] + anchor.getHeight();
		}
		showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], y);
	}
}
