/*
 * Adds a footer LoadingLayout and its own scroll listener to the ListView. mPullLoading tracks a
 * load of more rows and is kept apart from the base class's mPullRefreshing. onRefreshComplete
 * ends whichever of the two is running.
 */
package com.ixrario.ui.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixrario.ui.view.pulltorefresh.ILoadingLayout.State;

/**
 * A pull-to-refresh ListView that also loads more: when a scroll stops at the end of the list and
 * setHasMoreData(true) holds, the footer shows the loading state and onPullUpToRefresh is called.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {
	private final LoadingLayout mFooterLayout;
	private boolean mHasMoreData = true;
	private boolean mPullLoading;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooterLayout = new LoadingLayout(context, "上拉加载更多");
		// Added as not selectable, so the footer is not a tappable item.
		mRefreshableView.addFooterView(mFooterLayout, null, false);
		mRefreshableView.setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		// Ready when the first item is shown and its top is not above the list's top padding. An
		// empty list counts as ready.
		return mRefreshableView.getFirstVisiblePosition() == 0 && (mRefreshableView.getChildCount() == 0
				|| mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop());
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
		// While a load runs the footer keeps its loading text; onRefreshComplete applies the
		// stored flag afterwards.
		if (!mPullLoading) {
			mFooterLayout.setState(hasMoreData ? State.RESET : State.NO_MORE_DATA);
		}
	}

	/** Ends a pull-down refresh or a load of more rows. */
	@Override
	public void onRefreshComplete() {
		super.onRefreshComplete();
		if (mPullLoading) {
			mPullLoading = false;
			mFooterLayout.setState(mHasMoreData ? State.RESET : State.NO_MORE_DATA);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling settles or flings, not during a finger drag. getCount includes the
		// footer, so with 20 rows the count is 21 and the footer at position 20 must be visible.
		if (scrollState != SCROLL_STATE_TOUCH_SCROLL && mHasMoreData && !mPullLoading && !mPullRefreshing
				&& view.getLastVisiblePosition() >= view.getCount() - 1) {
			mPullLoading = true;
			mFooterLayout.setState(State.REFRESHING);
			if (mRefreshListener != null) {
				mRefreshListener.onPullUpToRefresh(this);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
