/*
 * checkDrag decides, from the down point and each move, whether the gesture is a swipe.
 * onInterceptTouchEvent uses it to take the event stream away from the children, and onTouchEvent
 * then moves the content and settles it on release or cancel. replaceLayer must run before any
 * touch, since mActivity and mContent are only set there.
 */
package com.ixrario.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Swipe-back wrapper: replaceLayer moves the activity's content into this layout. A mainly
 * horizontal drag to the right moves the content with the finger; released past a third of the
 * width it finishes the activity, otherwise the content slides back.
 */
public class SwipeLayout extends FrameLayout {
	private final int mTouchSlop;
	private Activity mActivity;
	private View mContent;
	private float mDownX, mDownY;
	private boolean mDragging;

	public SwipeLayout(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void replaceLayer(Activity activity) {
		mActivity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The decor view's first child is taken as the whole content and reparented under this
		// layout.
		mContent = decor.getChildAt(0);
		decor.removeView(mContent);
		addView(mContent);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return checkDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true even when no drag has started keeps the rest of the gesture coming to
		// this view.
		if (!checkDrag(ev)) {
			return true;
		}
		// Clamped at 0, so moving back to the left cannot push the content past its resting
		// position.
		float dx = Math.max(0, ev.getX() - mDownX);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mContent.setTranslationX(dx);
			break;
		case MotionEvent.ACTION_UP:
			mDragging = false;
			// Example: a width of 900 gives a threshold of 300 by integer division, so a release
			// at 301 px finishes the activity.
			if (dx > getWidth() / 3) {
				mActivity.finish();
			} else {
				mContent.animate().translationX(0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mContent.animate().translationX(0);
			break;
		}
		return true;
	}

	private boolean checkDrag(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
		} else if (!mDragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - mDownX;
			// Rightward movement must exceed the touch slop and be more than twice the vertical
			// movement: with a slop below 30, moving 30 right and 10 down qualifies, but 30 right
			// and 20 down does not.
			mDragging = dx > mTouchSlop && dx > 2 * Math.abs(ev.getY() - mDownY);
		}
		return mDragging;
	}
}
