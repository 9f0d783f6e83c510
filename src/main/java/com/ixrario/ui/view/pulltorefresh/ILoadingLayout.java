package com.ixrario.ui.view.pulltorefresh;

/**
 * Define an interface for a "Loading Layout".
 * 
 */
public interface ILoadingLayout {

	/**
	 * Implementations report these through getState and receive them through setState. LOADING is
	 * deprecated, so pull-driven refreshes use REFRESHING instead.
	 */
	public static enum State {
		/**
		 * Initial state
		 */
		NONE,

		/**
		 * When the UI is in a state which means that user is not interacting
		 * with the Pull-to-Refresh function.
		 */
		RESET,

		/**
		 * When the UI is being pulled by the user, but has not been pulled far
		 * enough so that it refreshes when released.
		 */
		PULL_TO_REFRESH,

		/**
		 * When the UI is being pulled by the user, and <strong>has</strong>
		 * been pulled far enough so that it will refresh when released.
		 */
		RELEASE_TO_REFRESH,

		/**
		 * When the UI is currently refreshing, caused by a pull gesture.
		 */
		REFRESHING,

		/**
		 * When the UI is currently refreshing, caused by something other than a
		 * pull gesture.
		 */
		@Deprecated
		LOADING,

		/**
		 * When the UI is currently no more data.
		 */
		NO_MORE_DATA
	}

	/**
	 * Get the current state of the layout
	 * 
	 * @return Current state
	 */
	public State getState();

	/**
	 * Set the state of the loading layout.
	 * 
	 * @param state
	 */
	public void setState(State state);

	/**
	 * Callback for when the Layout has been "pulled".
	 * 
	 * @param scaleOfLayout
	 *            - Scale of the layout pulled.
	 */
	public void onPull(float scaleOfLayout);

	/**
	 * Get the View's content size.
	 * 
	 * @return The content size of the Loading Layout.
	 */
	public int getContentSize();
}
