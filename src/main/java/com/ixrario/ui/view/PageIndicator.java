package com.ixrario.ui.view;

import android.support.v4.view.ViewPager;

/**
 * <code>PageIndicator</code> is an interface that extends ViewPager's
 * page change listener. It allows for interactions between ViewPager and an
 * arbitrary page indicator.
 * 
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param viewPager
	 */
	void setViewPager(ViewPager viewPager);

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 * @param initialPosition
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * <p>
	 * Set the current page of both the ViewPager and indicator.
	 * </p>
	 * 
	 * @param item
	 */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * 数据源发生变化后调用该方法
	 */
	void notifyDataSetChanged();

}
