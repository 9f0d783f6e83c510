/*
 * Shows the message timeline of one sect or one user, with a profile header above a
 * pull-to-refresh list. The caller sets the static fields and then opens the activity. onCreate
 * copies them, looks up the sect or user record, and shares that record's own mMsgsList as the
 * adapter's data. Pull-down reloads page 0 and replaces the list. Pull-up appends the next page.
 * Both load pages through request and JHFragment.getMsgs. MsgsListAdapter binds each row through
 * MsgViewHolder. Each holder compares a message with the one before it to decide whether the row
 * shows a date heading.
 */
package com.ixrario.ui.activity;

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
import com.ixrario.bean.GUSectInfo;
import com.ixrario.bean.GUSectsMgr;
import com.ixrario.bean.GUUserInfo;
import com.ixrario.bean.GUUsersMgr;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.fragment.JHFragment;
import com.ixrario.ui.view.ShortcutMsgView;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ResourceUtil;
import com.ixrario.util.TimeUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public final class MsgsListActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView> {

	/* static control variable */
	public static boolean sSectMode = false;
	/**
	 * Launch parameters. They must be assigned before the activity starts, because onCreate reads
	 * them only once and copies them into the instance fields below.
	 */
	public static boolean sIsFromMeFragment = false;
	public static String sUserID = "";
	public static String sSectID = "";

	// control variable
	private boolean mSectMode = false;
	private boolean mIsFromMeFragment = false;
	private String mUserID = "";
	private String mSectID = "";
	private GUUserInfo mUserInfo;
	private GUSectInfo mSectInfo;

	// data variable
	private ArrayList<GUMessage> mMsgsList = null;
	/**
	 * Index of the last page merged into mMsgsList. A pull-down resets it to 0, and a successful
	 * pull-up advances it by one.
	 */
	private int mCurrentPageIndex = 0;
	/**
	 * Sent as lastid with every request. Only this initial value is assigned in this class.
	 */
	private int mLastID = 0;

	// UI variable
	private PullToRefreshListView mListView;
	private MsgsListAdapter mAdapter;
	private LayoutInflater mInflater;
	private TextView mNickNameTextView;
	private TextView mLevelNameTextView; // 用于显示成就称号
	private TextView mSignTextView; // 用于显示签名
	private SmartImageView mMainPhotoImageView; // 用于显示图标

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msgs);

		// Snapshot the statics so that a later launch that changes them cannot alter this
		// instance.
		mSectMode = sSectMode;
		mIsFromMeFragment = sIsFromMeFragment;
		mUserID = sUserID;
		mSectID = sSectID;
		if (mSectMode) {
			mSectInfo = GUSectsMgr.getInstance().getSectInfo(mSectID);
			// The list is the record's own object, not a copy, so clearing or appending here
			// changes the record's message list too.
			mMsgsList = mSectInfo.mMsgsList;
		} else {
			mUserInfo = GUUsersMgr.getInstance().getUserInfo(mUserID);
			mMsgsList = mUserInfo.mMsgsList;
		}

		mInflater = LayoutInflater.from(this);
		mAdapter = new MsgsListAdapter();
		
		mListView = (PullToRefreshListView) findViewById(R.id.msgs_listview);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		// Passing false inflates with the list's parent params but does not attach the view. The
		// next line swaps in AbsListView params, which a ListView header row needs.
		View header = getLayoutInflater().inflate(R.layout.header_circle,
				mListView, false);
		header.setLayoutParams(layoutParams);

		mMainPhotoImageView = (SmartImageView) header
				.findViewById(R.id.header_circle_mainphoto_imageview);
		mNickNameTextView = (TextView) header
				.findViewById(R.id.header_circle_nickname_textview);
		mLevelNameTextView = (TextView) header
				.findViewById(R.id.header_circle_levelname_textview);
		mSignTextView = (TextView) header
				.findViewById(R.id.header_circle_description_textview);

		ListView listView = mListView.getRefreshableView();
		// Adding a header shifts every click position by one, which the item listener below
		// accounts for.
		listView.addHeaderView(header);

		mListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// position 0 is the header view
						if (position - 1 >= 0
								&& (position - 1) < mMsgsList.size()) {

							// Example: with three messages, a click at position 3 opens
							// mMsgsList.get(2). Positions 0 and 4 fail the range check and are
							// ignored.
							GUMessage msg = mMsgsList.get(position - 1);

							if (mSectMode) {
								// The message is passed to the detail screen through a static
								// field. The title text is the sect name or the user's nickname.
								JHDetailActivity.sMsg = msg;
								openActivity(MsgsListActivity.this,
										JHDetailActivity.class,
										mSectInfo.mSectName);
							} else {
								JHDetailActivity.sMsg = msg;
								openActivity(MsgsListActivity.this,
										JHDetailActivity.class,
										mUserInfo.mNickName);
							}
						}

					}
				});

		updateUI();
		if (mSectMode) {
			DTNotificationCenter.getInstance().addObserver(
					mSectInfo.getNotificationKey(), this);
		} else {
			DTNotificationCenter.getInstance().addObserver(
					mUserInfo.getNotificationKey(), this);
		}

		// About 100 ms after creation, asks the list to run its pull refresh, so the first page
		// loads without the user having to pull.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.doPullRefreshing(false, 0);
			}
		}, 100);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		String url = "";
		if (mSectMode) {
			// Sect timeline. The query gives the viewer id, the sect id and the lastid, and always
			// asks for page 0.
			url = "get/getMpCon.php?uid=" + GUMyUserInfo.getInstance().mUserID
					+ "&mid=" + mSectID + "&lastid=" + mLastID + "&page=" + 0;
		} else {
			// Sets type to 1 only when the shown record is the same object as the signed-in user's
			// singleton, meaning the user is viewing their own timeline. Otherwise type is 0.
			url = "get/getUserCon.php?uid=" + GUMyUserInfo.getInstance().mUserID
					+ "&auid=" + mUserID + "&type="
					+ (mUserInfo == GUMyUserInfo.getInstance() ? 1 : 0)
					+ "&lastid=" + mLastID + "&page=" + 0;
		}
		request(url, null, null, null, new StringTaskHandler() {
			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result) {

				// A parsed reply replaces the contents instead of extending them.
				ArrayList<GUMessage> msgs = new ArrayList<GUMessage>();
				int count = 0;
				try {
					count = JHFragment.getMsgs(result, msgs);

					// 15 is treated as the full page size. A reply of 15 or more messages leaves
					// loading more enabled, and fewer, say 9, turns it off.
					if (count < 15) {
						mListView.setHasMoreData(false);
					} else {
						mListView.setHasMoreData(true);
					}
				} catch (JSONException e) {
					// On a parse error the existing list and page index are left untouched, and
					// only the refresh indicator is stopped.
					e.printStackTrace();
					mListView.onRefreshComplete();
					return;
				}

				// The list and the page index are reset only after a successful reload.
				mMsgsList.clear();
				mMsgsList.addAll(msgs);
				mCurrentPageIndex = 0;
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The next page number is held in a final local so that mCurrentPageIndex advances only on
		// success. If page 1 fails, the index stays 0 and the next pull asks for page 1 again.
		final int requestPageIndex = mCurrentPageIndex + 1;
		String url = "";
		if (mSectMode) {
			url = "get/getMpCon.php?uid=" + GUMyUserInfo.getInstance().mUserID
					+ "&mid=" + mSectID + "&lastid=" + mLastID + "&page="
					+ requestPageIndex;
		} else {
			url = "get/getUserCon.php?uid=" + GUMyUserInfo.getInstance().mUserID
					+ "&auid=" + mUserID + "&type="
					+ (mUserInfo == GUMyUserInfo.getInstance() ? 1 : 0)
					+ "&lastid=" + mLastID + "&page=" + requestPageIndex;
		}
		request(url, null, null, null, new StringTaskHandler() {
			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result) {

				ArrayList<GUMessage> msgs = new ArrayList<GUMessage>();
				int count = 0;
				try {
					count = JHFragment.getMsgs(result, msgs);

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

				// Appends without checking for duplicates, so messages already in the list are not
				// detected.
				mMsgsList.addAll(msgs);
				mCurrentPageIndex = requestPageIndex;
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		});
	}
	
	@Override
	public void updateUI() {
		// Fills the title bar and the header card from the record chosen in onCreate.
		if (mSectMode) {
			mTitleBarMiddleView.setText(mSectInfo.mSectName);
			
			// Photo ids longer than 5 characters are fetched from the server by name. Shorter ids
			// name a bundled drawable, so id "3" resolves to "mpicon3".
			if(mSectInfo.mMainPhotoID.length()>5) {
				mMainPhotoImageView
				.setImageUrl("get/getHeadPic.php?name="+mSectInfo.mMainPhotoID);
			} else {
				mMainPhotoImageView
				.setImageResource(ResourceUtil.getDrawableId(this, 
						"mpicon"+mSectInfo.mMainPhotoID));
			}
			
			mNickNameTextView.setText(mSectInfo.mSectName);
			mLevelNameTextView.setText("排名："+mSectInfo.mRank);
			mSignTextView.setText(mSectInfo.mDescription);
		} else {
			// When opened from the "me" screen, the title shows a fixed label instead of the
			// nickname.
			if(mIsFromMeFragment) {
				mTitleBarMiddleView.setText("个人详情");
			} else {
				mTitleBarMiddleView.setText(mUserInfo.mNickName);
			}
			
			// Same length rule as for sects, but local user icons use the "dhi" prefix.
			if(mUserInfo.mMainPhotoID.length()>5) {
				mMainPhotoImageView
				.setImageUrl("get/getHeadPic.php?name="+mUserInfo.mMainPhotoID);
			} else {
				mMainPhotoImageView
				.setImageResource(ResourceUtil.getDrawableId(this, 
						"dhi"+mUserInfo.mMainPhotoID));
			}
			
			
			mNickNameTextView.setText(mUserInfo.mNickName);
			mLevelNameTextView.setText(mUserInfo.mLevelName);
			mSignTextView.setText(mUserInfo.mSign);
		}
	}

	/**
	 * Serves rows straight from mMsgsList. Adapter positions start at 0 and exclude the list
	 * header.
	 */
	public class MsgsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMsgsList.size();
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

			GUMessage msg = mMsgsList.get(position);
			GUMessage lastMsg = null;
			// The previous message lets the holder hide the date heading for messages posted on
			// the same day. Row 0 has no previous message, so its heading is always shown.
			if (position > 0) {
				lastMsg = mMsgsList.get(position - 1);
			}

			MsgViewHolder viewHolder = null;
			// Reuses a recycled row and its cached holder when one is available, and inflates and
			// wires a new one only when none is.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_msg,
						null);

				viewHolder = new MsgViewHolder();
				viewHolder.mDayTextView = (TextView) convertView
						.findViewById(R.id.msg_day_textview);
				viewHolder.mMonthTextView = (TextView) convertView
						.findViewById(R.id.msg_month_textview);
				viewHolder.mShortcutMsgView = (ShortcutMsgView) convertView
						.findViewById(R.id.msg_shortcut_msg_view);
				viewHolder.mContentTextView = (TextView) convertView
						.findViewById(R.id.msg_content_textview);
				viewHolder.mTimeTextView = (TextView) convertView
						.findViewById(R.id.msg_time_textview);
				viewHolder.mTypeTextView = (TextView) convertView
						.findViewById(R.id.msg_type_textview);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MsgViewHolder)convertView.getTag();
			}
			viewHolder.setMsg(msg, lastMsg);

			return convertView;
		}

	}

	/**
	 * Caches one row's views and the message pair it currently shows, so it can redraw on demand.
	 */
	private static class MsgViewHolder implements Observer {
		public TextView mDayTextView;
		public TextView mMonthTextView;
		public ShortcutMsgView mShortcutMsgView;
		public TextView mContentTextView;
		public TextView mTimeTextView;
		public TextView mTypeTextView;

		GUMessage mMsg;
		GUMessage mLastMsg;

		public void setMsg(GUMessage msg, GUMessage lastMsg) {
			mMsg = msg;
			mLastMsg = lastMsg;
			updateUI();
		}

		/**
		 * mTime holds seconds. Multiplying by 1000L converts it to milliseconds as a long, so
		 * large timestamps do not overflow int.
		 */
		public void updateUI() {
			// set day and month
			if (mLastMsg == null || !TimeUtil.areSameDay(mMsg.mTime * 1000L, mLastMsg.mTime * 1000L)) {
				String dayStr = TimeUtil.getGUDay(mMsg.mTime * 1000L);
				mDayTextView.setVisibility(View.VISIBLE);
				mDayTextView.setText(dayStr);
				// The month label is shown only for absolute days. For the relative "today" and
				// "yesterday" labels it is hidden.
				if (!dayStr.equals("今天") && !dayStr.equals("昨天")) {
					mMonthTextView.setText(TimeUtil
							.getGUMonth(mMsg.mTime * 1000L));
					mMonthTextView.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the heading's space, so rows stay aligned.
					mMonthTextView.setVisibility(View.INVISIBLE);
				}
			} else {
				mDayTextView.setVisibility(View.INVISIBLE);
				mMonthTextView.setVisibility(View.INVISIBLE);
			}

			// set stock info and content
			mShortcutMsgView.setMsg(mMsg);
			String content = mMsg.getShortCutContent();
			mContentTextView.setText(content);

			// set time
			mTimeTextView.setText(TimeUtil
					.getHourAndMin(mMsg.mTime * 1000L));

			// set type
			if (mMsg.mType == 1) {
				// mType 1 marks a stock recommendation and is drawn in blue. For all other types
				// the label depends on mAuthorize, with every such label drawn in green.
				mTypeTextView.setText("荐股");
				mTypeTextView.setTextColor(0xff0000ff);
			} else {
				if (mMsg.mAuthorize == 0) {
					mTypeTextView.setText("公开");
					mTypeTextView.setTextColor(0xff00ff00);
				} else if (mMsg.mAuthorize == 1) {
					mTypeTextView.setText("派内");
					mTypeTextView.setTextColor(0xff00ff00);
				} else {
					// Any mAuthorize value other than 0 or 1 falls through to the paid label.
					mTypeTextView.setText("收费");
					mTypeTextView.setTextColor(0xff00ff00);
				}
			}

		}

		@Override
		public void update(Observable observable, Object data) {
			// Redraws from the stored messages without rebinding.
			updateUI();
		}
	}
}
