/*
 * Shows the members of one sect in a pull-to-refresh list, with a header for the sect's photo and
 * name. onCreate takes the sect id from the static sSectID, which callers must set before
 * launching, and looks up the GUSectInfo. It then builds the adapter and header, draws the cached
 * data with updateUI, registers for notifications and starts a pull-down refresh after 100 ms.
 * Pull-down reloads page 0 and replaces mUsersList; pull-up appends the next page. The adapter
 * reads mSectInfo.mUsersList directly, so every change to that list is followed by
 * notifyDataSetChanged.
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
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.bean.GUSectInfo;
import com.ixrario.bean.GUSectsMgr;
import com.ixrario.bean.GUUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.baseholder.BaseUserViewHolder;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ResourceUtil;

import java.util.ArrayList;

import org.json.JSONException;

public class MembersActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
	

	private MembersAdapter mAdapter;
	private LayoutInflater mInflater;
	private PullToRefreshListView mListView;
	
	private SmartImageView mMainPhotoImageView;
	
	private TextView mSectNameTextView;
	private TextView mSectRankTextView;
	private TextView mSectDescriptionTextView;
	private String mSectID;
	private GUSectInfo mSectInfo;
	
	/**
	 * Set by the caller before starting this activity; onCreate copies it into mSectID and looks
	 * up the sect with it.
	 */
	public static String sSectID;

	/**
	 * Index of the last page loaded; pull-up requests this plus one, and pull-down resets it to 0
	 * only after a successful parse.
	 */
	private int mCurrentPageIndex = 0;// 从第0页开始
	/**
	 * Sent as the lastid parameter in both pull-down and pull-up requests.
	 */
	private int mLastID = 0;
	

	@Override
	public void updateUI() {
		// The user's own sect (compared by object identity with GUMyUserInfo's sect) is patched to
		// one member, so the page can still show the user; any other sect with zero members closes
		// the activity.
		if (mSectInfo.mMembersCount.equals("0")) {
			if (mSectInfo == GUMyUserInfo.getInstance().getSectInfo()) {
				mSectInfo.mMembersCount = "1";
			} else {
				finish();
				return;
			}
		}
		// Same rule for an empty list: the own sect gets the current user as its only row, and
		// other sects close the activity.
		if (mSectInfo.mUsersList.size() == 0) {
			if (mSectInfo == GUMyUserInfo.getInstance().getSectInfo()) {
				mSectInfo.mUsersList.addUserInfo(GUMyUserInfo.getInstance());
			} else {
				finish();
				return;
			}
		}
		
		// Ids longer than 5 characters are treated as uploaded image names and loaded by URL;
		// shorter ids name a bundled drawable, e.g. "3" becomes "mpicon3".
		if (mSectInfo.mMainPhotoID.length() > 5) {
			mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + mSectInfo.mMainPhotoID);
		}else{
			mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(MembersActivity.this, "mpicon" + mSectInfo.mMainPhotoID));
		}
		
		mSectNameTextView.setText(mSectInfo.mSectName);
		mSectRankTextView.setText("门派排名");
		mSectDescriptionTextView.setText("门派简介");
		
		mAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_members);
		
		mSectID = sSectID;
		// The result is used right away without a null check, so sSectID must name a sect known to
		// GUSectsMgr.
		mSectInfo = GUSectsMgr.getInstance().getSectInfo(mSectID);
		mTitleBarMiddleView.setText(mSectInfo.mSectName);
		
		mInflater = LayoutInflater.from(MembersActivity.this);

		mAdapter = new MembersAdapter();
		mListView = (PullToRefreshListView) findViewById(R.id.members_listview);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);

		// 加入门派头部
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		// Inflated against mListView for sizing but not attached; the layout params are then
		// replaced with AbsListView ones because the view becomes a ListView header.
		View header = getLayoutInflater().inflate(R.layout.header_circle, mListView, false);
		header.setLayoutParams(layoutParams);
		mMainPhotoImageView = (SmartImageView) header.findViewById(R.id.header_circle_mainphoto_imageview);
		mSectNameTextView = (TextView) header.findViewById(R.id.header_circle_nickname_textview);
		mSectRankTextView = (TextView) header.findViewById(R.id.header_circle_levelname_textview);
		mSectDescriptionTextView = (TextView) header.findViewById(R.id.header_circle_description_textview);
		
		mMainPhotoImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// DetailActivity is set up through its static fields before it opens; sUserMode
				// false with the sect id shows the sect, not a user.
				DetailActivity.sUserMode = false;
				DetailActivity.sSectID = mSectID;
				openActivity(MembersActivity.this, DetailActivity.class, mSectInfo.mSectName);
			}
		});

		ListView listView = mListView.getRefreshableView();
		// Adding the header shifts every adapter row down by one list position, which the
		// item-click handler undoes.
		listView.addHeaderView(header);

		mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the header and positions past the list are ignored; e.g. tapping
				// the third member gives position 3 and index 2.
				if (position -1 < 0 || position -1 >= mSectInfo.mUsersList.size()){
					return;
				}
				
				GUUserInfo userInfo = mSectInfo.mUsersList.get(position-1);
				DetailActivity.sUserMode = true;
				DetailActivity.sUserID = userInfo.mUserID;
				
				openActivity(MembersActivity.this, DetailActivity.class, mSectInfo.mSectName);
				
			}
		});
		
		// Draws the cached sect data before any network reply; this can already call finish for a
		// sect with no members.
		updateUI();
		
		// Registered under both the member list's and the sect's notification keys; onDestroy
		// removes this activity from all of them.
		DTNotificationCenter.getInstance().addObserver(mSectInfo.mUsersList.getNotificationKey(), this);
		DTNotificationCenter.getInstance().addObserver(mSectInfo.getNotificationKey(), this);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Starts a pull-down refresh from code, which reaches onPullDownToRefresh and
				// loads page 0.
				mListView.doPullRefreshing(false, 0);
			}
		}, 100);
	}
	
	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the notification center keeps no reference to the
		// destroyed activity.
		DTNotificationCenter.getInstance().removeObserver(this);
		super.onDestroy();
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		String url = "get/getMpMember.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&mid=" + mSectID + "&lastid=" + mLastID + "&page=0";

		request(url, null, null, null, new StringTaskHandler() {

			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result) {
				
				try {
					//刷新第0页数据，先解析到新列表，成功后再清空替换
					ArrayList<GUUserInfo> usersList = new ArrayList<GUUserInfo>();
					// The existing list is cleared only after parsing succeeds, so a bad reply
					// leaves the old rows on screen.
					int count = GUSectInfo.getMembers(result, usersList);
					mSectInfo.mUsersList.clear();
					for (GUUserInfo userInfo : usersList) {
						mSectInfo.mUsersList.add(userInfo);
					}
					mCurrentPageIndex = 0;
					// A page holds 15 members: a count of 12 means this was the last page, while
					// 15 means more may follow. The count comes from getMembers, not from
					// usersList.size().
					if (count < 15) {
						mListView.setHasMoreData(false);
					}else{
						mListView.setHasMoreData(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					return;
				}
				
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
		// Captured as final for the callback; mCurrentPageIndex advances only on a parsed reply,
		// so a failed pull-up retries the same page.
		final int requestPageIndex = mCurrentPageIndex + 1;
		String url = "get/getMpMember.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&mid=" + mSectID + "&lastid=" + mLastID + "&page=" + requestPageIndex;

		request(url, null, null, null, new StringTaskHandler() {

			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result) {
				try {
					// Parsed into a new list first, so a bad reply appends nothing.
					ArrayList<GUUserInfo> usersList = new ArrayList<GUUserInfo>();
					int count = GUSectInfo.getMembers(result, usersList);
					for (GUUserInfo userInfo : usersList) {
						mSectInfo.mUsersList.add(userInfo);
					}
					//如果是返回的是不足15个，说明没有更多数据了
					if (count < 15) {
						mCurrentPageIndex = requestPageIndex;
						
						mAdapter.notifyDataSetChanged();
						mListView.onRefreshComplete();
						mListView.setHasMoreData(false);
					}else{
						mListView.setHasMoreData(true);
						mCurrentPageIndex = requestPageIndex;
						mAdapter.notifyDataSetChanged();
						mListView.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
				}

			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}
		});
	}

	public class MembersAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Reads the shared list live, so the row count changes as soon as a refresh callback
			// edits it.
			return mSectInfo.mUsersList.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through the adapter; the click handler reads
			// mSectInfo.mUsersList by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			GUUserInfo userInfo = mSectInfo.mUsersList.get(position);
			// The previous row's user is passed along so the holder can group rows by sect level;
			// the first row gets null.
			GUUserInfo lastUserInfo = null;
			if(position > 0){
				lastUserInfo = mSectInfo.mUsersList.get(position-1);
			}

			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_member, null);

				viewHolder = new ViewHolder();
				
				viewHolder.mSectLevelTextView = (TextView) convertView.findViewById(R.id.member_level_textview);
				viewHolder.mUserMainPhotoImageView = (SmartImageView) convertView.findViewById(R.id.member_mainphoto_imageview);
				viewHolder.mUserNickNameTextView = (TextView) convertView.findViewById(R.id.member_nickname_textview);
				viewHolder.mUserPopularTextView = (TextView) convertView.findViewById(R.id.member_popular_textview);
				viewHolder.mUserLevelNameTextView = (TextView) convertView.findViewById(R.id.member_levelname_textview);
				viewHolder.mUserFansTextView = (TextView) convertView.findViewById(R.id.member_fans_textview);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Hands the current and previous user to the BaseUserViewHolder fields mUserInfo and
			// mLastUserInfo that updateUI reads.
			viewHolder.setUserInfo(userInfo,lastUserInfo);

			return convertView;
		}


	}
	
	private class ViewHolder extends BaseUserViewHolder{
		
		public TextView mSectLevelTextView;
		public SmartImageView mUserMainPhotoImageView;
		public TextView mUserNickNameTextView;
		public TextView mUserPopularTextView;
		public TextView mUserLevelNameTextView;
		public TextView mUserFansTextView;
		
		@Override
		public void updateUI(){
			
			// The level label appears on the first row and wherever the level changes; e.g. levels
			// A, A, B show labels on rows 0 and 2. INVISIBLE keeps the label's space so rows stay
			// aligned.
			if (mLastUserInfo == null || !mUserInfo.mSectLevel.equals(mLastUserInfo.mSectLevel)) {
				mSectLevelTextView.setVisibility(View.VISIBLE);
				mSectLevelTextView.setText(mUserInfo.mSectLevelName);
			}else{
				mSectLevelTextView.setVisibility(View.INVISIBLE);
			}
			
			// Ids of up to two characters are parsed as numbers and map to a bundled drawable,
			// e.g. "7" becomes "dhi7"; the check passes for any id of -1 or more. Longer ids are
			// loaded by URL, and a short non-numeric id makes parseInt throw.
			if (mUserInfo.mMainPhotoID.length() <= 2) {
				int photoIndex =  Integer.parseInt(mUserInfo.mMainPhotoID) + 1;
				if (photoIndex >= 0) {
					mUserMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(MembersActivity.this, "dhi" + mUserInfo.mMainPhotoID));
				}
			}else{
				mUserMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + mUserInfo.mMainPhotoID);
			}
			

			mUserNickNameTextView.setText(mUserInfo.mNickName);
			mUserPopularTextView.setText("人气：" + mUserInfo.mRQZ);
			
			mUserLevelNameTextView.setText(mUserInfo.mLevelName);
			mUserFansTextView.setText("粉丝：" + mUserInfo.mFansCount);
			
		}
		
	}


}
