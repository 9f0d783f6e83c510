/*
 * Shows one user's circle: a header with photo, nickname and level, above a pull-to-refresh list
 * of that user's messages. The user comes from the static sUserID, which must be set before the
 * activity starts. Messages live in the user object's mMsgsList, which both the request callbacks
 * and CircleAdapter use directly. A pull-down replaces the list with page 0, while a pull-up
 * appends the next page and tracks it in mCurrentPageIndex. The first pull-down is started
 * automatically shortly after creation.
 */
package com.ixrario.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMessage;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.bean.GUUserInfo;
import com.ixrario.bean.GUUsersMgr;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.fragment.JHFragment;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ResourceUtil;
import com.ixrario.util.TimeUtil;

import java.util.ArrayList;

import org.json.JSONException;

public class CircleActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView mListView;
	/**
	 * Read once in onCreate. Changing it later does not affect a circle that is already open.
	 */
	public static String sUserID = "";
	private String mUserID;
	private LayoutInflater mInflater;
	private CircleAdapter mAdapter;
	private GUUserInfo mUserInfo;
	private SmartImageView mMainPhotoImageView;
	private TextView mNickNameTextView;
	private TextView mLevelNameTextView;
	/**
	 * Last page merged into the list. A pull-down resets it to 0, and a pull-up advances it only
	 * after a reply parses.
	 */
	private int mCurrentPageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle);

		mUserID = sUserID;
		mUserInfo = GUUsersMgr.getInstance().getUserInfo(mUserID);

		mInflater = LayoutInflater.from(this);

		mAdapter = new CircleAdapter();
		// Opening the signed-in user's own circle gets a fixed title; anyone else's circle is
		// titled with their nickname.
		if (mUserID.equals(GUMyUserInfo.getInstance().mUserID)) {
			mTitleBarMiddleView.setText("股友圈");
		} else {
			mTitleBarMiddleView.setText(mUserInfo.mNickName);
		}
		mListView = (PullToRefreshListView) findViewById(R.id.circle_listview);
		mListView.getRefreshableView().setAdapter(mAdapter);

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		View header = getLayoutInflater().inflate(R.layout.header_circle,
				mListView, false);
		header.setLayoutParams(layoutParams);
		// The header takes list position 0, so item positions are one ahead of mMsgsList indices.
		mListView.getRefreshableView().addHeaderView(header);

		mListView.setOnRefreshListener(this);
		mListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Position 0 is the header and is ignored. Position p opens message p - 1,
						// which is handed over through the static JHDetailActivity.sMsg.
						if (position >= 1) {
							GUMessage msg = mUserInfo.mMsgsList.get(position - 1);
							JHDetailActivity.sMsg = msg;
							openActivity(CircleActivity.this,
											JHDetailActivity.class, "股友圈");
						}
					}
				});

		mMainPhotoImageView = (SmartImageView) header
				.findViewById(R.id.header_circle_mainphoto_imageview);
		mNickNameTextView = (TextView) header
				.findViewById(R.id.header_circle_nickname_textview);
		mLevelNameTextView = (TextView) header
				.findViewById(R.id.header_circle_levelname_textview);
		mMainPhotoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The photo opens the signed-in user's detail page, whichever user's circle is
				// shown.
				DetailActivity.sUserMode = true;
				DetailActivity.sUserID = GUMyUserInfo.getInstance().mUserID;
				openActivity(CircleActivity.this, DetailActivity.class, "我");
			}
		});

		updateUI();
		// Registers this activity under the shown user's notification key.
		DTNotificationCenter.getInstance().addObserver(
				mUserInfo.getNotificationKey(), this);

		Handler handler = new Handler();
		// Starts the first load 100 ms after creation by triggering a pull-down refresh in code.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.doPullRefreshing(false, 0);
			}
		}, 100);
	}

	@Override
	public void updateUI() {
		// Short photo IDs name bundled head icons, longer ones are uploaded pictures
		if (mUserInfo.mMainPhotoID.length() < 5) {
			// A short ID such as "3" loads the drawable "dhi3". An ID of five or more characters
			// is requested from getHeadPic.php instead.
			mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(
					this, "dhi" + mUserInfo.mMainPhotoID));
		} else {
			mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name="
					+ mUserInfo.mMainPhotoID);
		}
		mNickNameTextView.setText(mUserInfo.mNickName);
		mLevelNameTextView.setText(mUserInfo.mLevelName);
		// This is a reference comparison, so the level is hidden only when the shown user object
		// is the signed-in user's singleton.
		if (mUserInfo == GUMyUserInfo.getInstance()) {
			mLevelNameTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

		// uid is the signed-in user and auid the user whose circle is shown.
		String url = "get/getGYQ.php?uid=" + GUMyUserInfo.getInstance().mUserID
				+ "&auid=" + mUserID;

		request(url, null, null, null, new StringTaskHandler() {
			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result) {
				// A pull-down starts over: a parsed reply replaces the list and paging restarts at
				// page 0.
				ArrayList<GUMessage> msgs = new ArrayList<GUMessage>();
				try {
					int count = JHFragment.getMsgs(result, msgs);
					// Fewer than 15 parsed messages ends paging. Exactly 15 still allows a
					// pull-up, which may then return nothing.
					if (count < 15) {
						mListView.setHasMoreData(false);
					} else {
						mListView.setHasMoreData(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					return;
				}

				// The list is replaced in place because the adapter reads this same object.
				mUserInfo.mMsgsList.clear();
				mUserInfo.mMsgsList.addAll(msgs);
				mCurrentPageIndex = 0;
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page to request is fixed before the call, so an error or failed reply leaves
		// mCurrentPageIndex unchanged. For example, after a pull-down the next pull-up asks for
		// page=1.
		final int requestPageIndex = mCurrentPageIndex + 1;

		String url = "get/getGYQ.php?uid=" + GUMyUserInfo.getInstance().mUserID
				+ "&auid=" + mUserID
				+ "&page=" + requestPageIndex;

		request(url, null, null, null, new StringTaskHandler() {
			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result) {
				ArrayList<GUMessage> msgs = new ArrayList<GUMessage>();
				try {
					int count = JHFragment.getMsgs(result, msgs);
					if (count < 15) {
						mListView.setHasMoreData(false);
					} else {
						mListView.setHasMoreData(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					return;
				}

				// New messages are appended after those already shown.
				mUserInfo.mMsgsList.addAll(msgs);
				mCurrentPageIndex = requestPageIndex;
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}
		});

	}

	public static class ViewHolder {
		public SmartImageView mMainPhotoImageView;
		public TextView mNickNameTextView;
		public TextView mPopularTextView;
		public TextView mContentTextView;
		public TextView mTypeTextView;
		public TextView mTimeTextView;
	}

	/**
	 * Reads mUserInfo.mMsgsList directly. getItem returns null, so item clicks look messages up in
	 * the list instead.
	 */
	public class CircleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mUserInfo.mMsgsList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions here exclude the header, so they index mMsgsList directly.
			GUMessage msg = mUserInfo.mMsgsList.get(position);

			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_circle, null);
				viewHolder.mMainPhotoImageView = (SmartImageView) convertView
						.findViewById(R.id.item_circle_mainphoto_imageview);
				viewHolder.mMainPhotoImageView.setRoundness(0.0f);
				viewHolder.mNickNameTextView = (TextView) convertView
						.findViewById(R.id.item_circle_nickname_textview);
				viewHolder.mPopularTextView = (TextView) convertView
						.findViewById(R.id.item_circle_popular_textview);
				viewHolder.mContentTextView = (TextView) convertView
						.findViewById(R.id.item_circle_content_textview);
				viewHolder.mTimeTextView = (TextView) convertView
						.findViewById(R.id.item_circle_time_textview);
				viewHolder.mTypeTextView = (TextView) convertView
						.findViewById(R.id.item_circle_type_textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// This uses the same short-ID rule as updateUI, but with MainActivity.sSingleton as
			// the context and forceSetImageUrl for uploaded pictures.
			if (msg.getSenderMainPhoto().length() < 5) {
				viewHolder.mMainPhotoImageView.setImageResource(ResourceUtil
						.getDrawableId(MainActivity.sSingleton,
								"dhi" + msg.getSenderMainPhoto()));
			} else {
				viewHolder.mMainPhotoImageView
						.forceSetImageUrl("get/getHeadPic.php?name="
								+ msg.getSenderMainPhoto());
			}

			viewHolder.mPopularTextView.setText("人气：" + msg.mRQZ);
			viewHolder.mNickNameTextView.setText(msg.getSenderNickName());
			viewHolder.mContentTextView.setText(msg.getShortCutContent());
			viewHolder.mTimeTextView.setText(TimeUtil.getChatTime(msg.mTime));
			// Type 1 is labelled "派内" in purple, and every other type is labelled "公开" in green.
			if (msg.mType == 1) {
				viewHolder.mTypeTextView.setText("派内");
				viewHolder.mTypeTextView.setTextColor(Color
						.parseColor("#e0bff7"));
			} else {
				viewHolder.mTypeTextView.setText("公开");
				viewHolder.mTypeTextView.setTextColor(Color
						.parseColor("#82d47e"));
			}

			return convertView;
		}

	}

}
