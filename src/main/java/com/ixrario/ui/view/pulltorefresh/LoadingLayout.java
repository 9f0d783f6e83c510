/*
 * A TextView header or footer whose text follows the ILoadingLayout state. PullToRefreshBase
 * resizes it and feeds it pull progress through onPull.
 */
package com.ixrario.ui.view.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The header and footer of the pull-to-refresh lists: a line of text that tells the state.
 */
final class LoadingLayout extends TextView implements ILoadingLayout {
	private final String mIdleText;
	private State mState = State.NONE;

	LoadingLayout(Context context, String idleText) {
		super(context);
		mIdleText = idleText;
		setGravity(Gravity.CENTER);
		setTextColor(Color.GRAY);
		// The text height is fixed at the full content size, and starting in RESET shows the idle
		// text.
		setHeight(getContentSize());
		setState(State.RESET);
	}

	@Override
	public State getState() {
		return mState;
	}

	@Override
	public void setState(State state) {
		mState = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			setText("松开后刷新");
			break;
		case REFRESHING:
		case LOADING:
			setText("正在加载...");
			break;
		case NO_MORE_DATA:
			setText("没有更多数据了");
			break;
		// Every other state, such as NONE, RESET and PULL_TO_REFRESH, shows the idle text.
		default:
			setText(mIdleText);
			break;
		}
	}

	/** Pulled to its full height or further means a release refreshes. */
	@Override
	public void onPull(float scaleOfLayout) {
		// Example: 65 px pulled of a 131 px layout is about 0.5 and stays a pull; 131 px or more
		// switches to release.
		setState(scaleOfLayout >= 1 ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
	}

	@Override
	public int getContentSize() {
		// The result is truncated: density 2.625 gives 131 px.
		return (int) (50 * getResources().getDisplayMetrics().density);
	}
}
