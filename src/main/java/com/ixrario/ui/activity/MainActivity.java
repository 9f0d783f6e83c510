/*
 * Runs the four-tab home screen. onCreate publishes shared state before anything else: the static
 * instance, the preferences, the inflater, the request manager and the application Context. It
 * then wires the tab labels to selectTab, builds the publish popup and opens the first tab.
 * selectTab switches fragments in one transaction and updates the labels, the title and the
 * right-hand button.
 */
package com.ixrario.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.dtlib.model.a.base.DTAppEnv;
import com.ixrario.R;
import com.ixrario.http.AsyncTaskManager;
import com.ixrario.ui.fragment.FindFragment;
import com.ixrario.ui.fragment.JHFragment;
import com.ixrario.ui.fragment.MeFragment;
import com.ixrario.ui.fragment.SectFragment;
import com.ixrario.ui.view.popupview.ActionItem;
import com.ixrario.ui.view.popupview.TitlePopup;
import com.ixrario.ui.view.popupview.TitlePopup.OnItemOnClickListener;
import com.ixrario.util.CheckUpdate;

/**
 * 主界面：江湖、门派、发现、我 四个标签
 */
public class MainActivity extends BaseActivity {
	/**
	 * Set in onCreate and never cleared here, so it refers to the most recently created instance.
	 */
	public static MainActivity sSingleton;

	public SharedPreferences mSharedPreferences;
	public LayoutInflater mInflater;
	AsyncTaskManager mAsyncTaskManager;

	private static final String[] TAB_TITLES = { "江湖", "门派", "发现", "我" };
	// Added to the container the first time their tab is chosen, then shown and hidden.
	private final Fragment[] mFragments = { new JHFragment(), new SectFragment(),
			new FindFragment(), new MeFragment() };
	/**
	 * Records, per tab, whether its fragment has been added; the indices match mFragments and
	 * mTabTextViews.
	 */
	private final boolean[] mAdded = new boolean[4];
	private TextView[] mTabTextViews;
	/**
	 * -1 means no tab is selected yet, so the first selectTab hides nothing and never matches the
	 * early-return check.
	 */
	private int mCurrentTab = -1;
	private TitlePopup mTitlePopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// GUMyUserInfo restores the signed-in user from these preferences on its first use, so
		// they must be set before anything (fragments included) reads it.
		sSingleton = this;
		mSharedPreferences = getSharedPreferences("ixrario", MODE_PRIVATE);
		mInflater = LayoutInflater.from(this);
		mAsyncTaskManager = new AsyncTaskManager(this);
		// The application Context is used rather than this activity, so whatever holds DTAppEnv's
		// Context does not keep the activity alive.
		DTAppEnv.setContext(getApplicationContext());
		// null: the tabs build their fragments afresh instead of restoring old ones beside them.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		mTabTextViews = new TextView[] { (TextView) findViewById(R.id.main_tab_jh),
				(TextView) findViewById(R.id.main_tab_sect),
				(TextView) findViewById(R.id.main_tab_find),
				(TextView) findViewById(R.id.main_tab_me) };
		for (int i = 0; i < mTabTextViews.length; i++) {
			// Copied into a final local so each listener keeps its own tab index.
			final int index = i;
			mTabTextViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
		}

		// 发布菜单
		mTitlePopup = new TitlePopup(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2);
		mTitlePopup.addAction(new ActionItem(this, "荐股", R.drawable.add_btn));
		mTitlePopup.addAction(new ActionItem(this, "秘籍", R.drawable.add_btn));
		mTitlePopup.addAction(new ActionItem(this, "娱乐吹水", R.drawable.add_btn));
		mTitlePopup.setItemOnClickListener(new OnItemOnClickListener() {
			@Override
			public void onItemClick(ActionItem item, int position) {
				// Positions follow the addAction order. The two ReleaseActivity entries set its
				// static title before opening it, while position 0 opens RecommendActivity.
				switch (position) {
				case 0:
					openActivity(MainActivity.this, RecommendActivity.class, "江湖");
					break;
				case 1:
					ReleaseActivity.sTitleString = "秘籍";
					openActivity(MainActivity.this, ReleaseActivity.class, "江湖");
					break;
				case 2:
					ReleaseActivity.sTitleString = "娱乐吹水";
					openActivity(MainActivity.this, ReleaseActivity.class, "江湖");
					break;
				}
			}
		});

		// Must come after mTabTextViews is filled, because selectTab recolors those labels.
		selectTab(0);

		new CheckUpdate(this, false).execute();
	}

	private void selectTab(int index) {
		// Tapping the current tab again does nothing.
		if (index == mCurrentTab)
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Hiding rather than removing keeps each fragment and its state alive across tab switches.
		if (mCurrentTab >= 0)
			ft.hide(mFragments[mCurrentTab]);
		if (mAdded[index]) {
			ft.show(mFragments[index]);
		} else {
			ft.add(R.id.main_content, mFragments[index]);
			mAdded[index] = true;
		}
		// commit schedules the transaction to run later on the main thread rather than
		// immediately.
		ft.commit();
		mCurrentTab = index;

		for (int i = 0; i < mTabTextViews.length; i++)
			mTabTextViews[i].setTextColor(i == index ? 0xFFC41C1C : 0xFF666666);
		mTitleBarMiddleView.setText(TAB_TITLES[index]);
		// Only the feed tab has the publish button.
		setRightText(index == 0 ? "发布" : null);
	}

	@Override
	protected void onRightClick() {
		// Opens the publish popup anchored on mTitleBarRightLayout.
		mTitlePopup.showUp(mTitleBarRightLayout);
	}
}
