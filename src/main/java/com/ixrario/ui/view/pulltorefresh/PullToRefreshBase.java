/*
 * onInterceptTouchEvent and onTouchEvent share one small state machine. A downward drag past the
 * touch slop, while isReadyForPullDown holds, takes the gesture from the child. The header then
 * grows to half the drag distance and updates its state as it grows. On release the header either
 * opens to its full size and refreshes, or collapses. mPullRefreshing blocks new pulls until
 * onRefreshComplete.
 */
package com.ixrario.ui.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.ixrario.ui.view.pulltorefresh.ILoadingLayout.State;

/**
 * Holds a header and the refreshable view. Dragging down while the view is at its top opens the
 * header; released past the header's size it refreshes and calls onPullDownToRefresh.
 * onRefreshComplete closes it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	protected final T mRefreshableView;
	protected OnRefreshListener<T> mRefreshListener;
	/**
	 * True from startRefreshing until onRefreshComplete. PullToRefreshListView reads it so that
	 * refreshing and loading more never run together.
	 */
	protected boolean mPullRefreshing;
	private final LoadingLayout mHeaderLayout;
	private final int mTouchSlop;
	private float mDownY;
	private boolean mPulling;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, "下拉可以刷新");
		// createRefreshableView runs inside this constructor, before any subclass constructor
		// body, so it must not depend on subclass fields.
		mRefreshableView = createRefreshableView(context);
		// The header starts at zero height, and the refreshable view takes all the remaining space
		// through weight 1.
		addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context);

	/** True when the view shows its top, so a drag down should pull the header. */
	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	/** Starts a pull-down refresh after delayMillis, as if the user had pulled. */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Ignored if a refresh is already running.
				startRefreshing();
			}
		}, delayMillis);
	}

	/** Ends a pull-down refresh. */
	public void onRefreshComplete() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderLayout.setState(State.RESET);
			setHeaderHeight(0);
		}
	}

	private void startRefreshing() {
		if (mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		mHeaderLayout.setState(State.REFRESHING);
		setHeaderHeight(mHeaderLayout.getContentSize());
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	private void setHeaderHeight(int height) {
		// This changes the existing layout params in place, so requestLayout is needed for the new
		// height to apply.
		mHeaderLayout.getLayoutParams().height = height;
		mHeaderLayout.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return checkPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!checkPull(ev)) {
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Half the distance from the down point, never negative. Down at 100 and a move to 240
			// give 70 px; with a 131 px header that is about 0.53, still a pull. A move to 400
			// gives 150, about 1.15, and a release then refreshes.
			int height = (int) Math.max(0, (ev.getY() - mDownY) / 2);
			setHeaderHeight(height);
			mHeaderLayout.onPull((float) height / mHeaderLayout.getContentSize());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			if (mHeaderLayout.getState() == State.RELEASE_TO_REFRESH) {
				startRefreshing();
			} else {
				mHeaderLayout.setState(State.RESET);
				setHeaderHeight(0);
			}
			break;
		}
		return true;
	}

	private boolean checkPull(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = false;
		} else if (!mPulling && !mPullRefreshing && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Decided once per gesture, and only while no refresh runs. The drag is measured from
			// the down point, so the slop counts toward the header's height.
			mPulling = ev.getY() - mDownY > mTouchSlop && isReadyForPullDown();
		}
		return mPulling;
	}
}
