/*
 * Shows a list of users from which a private chat is opened, in up to two sections (recent
 * contacts and friends) backed by lists held on the GUMyUserInfo singleton. onCreate wires the
 * table to its data source and delegate and subscribes the activity under the friends and focus
 * list notification keys. It then sends two getFriend.php requests: the type=1 reply fills
 * mRecentList and the type=0 reply fills mFriendsList, and each reply replaces its list and
 * reloads the table on its own. The data source and the delegate both derive the section layout
 * from whether mRecentList is empty, so they must keep the same mapping.
 */
package com.ixrario.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.bean.GUUserInfo;
import com.ixrario.bean.GUUsersMgr;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.atableview.foundation.NSIndexPath;
import com.ixrario.ui.view.atableview.protocol.ATableViewDataSource;
import com.ixrario.ui.view.atableview.protocol.ATableViewDelegate;
import com.ixrario.ui.view.atableview.view.ATableView;
import com.ixrario.ui.view.atableview.view.ATableViewCell;
import com.ixrario.ui.view.baseholder.BaseUserViewHolder;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.util.ResourceUtil;
import com.ixrario.util.TimeUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateActivity extends BaseActivity {

	private ATableView mTableView;

	private PrivateTableViewDataSource mPrivateTableViewDataSource = new PrivateTableViewDataSource();
	private PrivateTableViewDelegate mPrivateTableViewDelegate = new PrivateTableViewDelegate();
	/**
	 * Set in onCreate and used by the data source to inflate each new cell's item_relation layout,
	 * so no cell can be built before onCreate has run.
	 */
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private);

		getContentView().setBackgroundColor(Color.rgb(230, 230, 230));

		this.mTitleBarMiddleView.setText("私信");

		mInflater = LayoutInflater.from(this);

		mTableView = (ATableView) findViewById(R.id.private_tableview);
		mTableView.setDataSource(mPrivateTableViewDataSource);
		mTableView.setDelegate(mPrivateTableViewDelegate);

		// Subscribes this activity under the notification keys of mFriendsList and mFocusList;
		// onDestroy removes the subscription again.
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().mFriendsList.getNotificationKey(), this);
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().mFocusList.getNotificationKey(), this);

		// The type=1 reply is loaded into mRecentList below; page=0 asks for the first page only.
		String requesturl = "get/getFriend.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&type=1&page=0";

		this.request(requesturl, null, null, null, new StringTaskHandler() {

			@Override
			public void onSuccess(String text) {
				// The reply is parsed into a new list first, so an unparsable response leaves the
				// list and the table holding the previous entries.
				ArrayList<GUUserInfo> recentList = new ArrayList<GUUserInfo>();

				// The reply must be a top-level JSON array of user objects; if it cannot be
				// parsed, the handler returns without touching any list.
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(text);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = null;
					try {
						jsonObject = jsonArray.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						// Any bad element returns before the list is replaced, so entries parsed
						// so far are dropped.
						return;
					}
					String userId = null;
					try {
						userId = jsonObject.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					// The user object comes from GUUsersMgr by id and is filled in place from its
					// JSON object, then notifyUI is called on it before it joins the list.
					GUUserInfo userInfo = GUUsersMgr.getInstance().getUserInfo(userId);
					try {
						userInfo.parseJsonObject(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					userInfo.notifyUI();
					recentList.add(userInfo);
				}

				// Clearing and refilling in place keeps the singleton list object the same for
				// anything holding a reference to it.
				GUMyUserInfo.getInstance().mRecentList.clear();
				for (GUUserInfo userInfo : recentList) {
					GUMyUserInfo.getInstance().mRecentList.add(userInfo);
				}
				// The table reloads after each of the two replies separately, so it can show one
				// list before the other has arrived.
				PrivateActivity.this.mTableView.reloadData();
			}

			@Override
			public void onNetError() {

			}

			@Override
			public void onFail() {

			}

		});

		// Same parsing as above, but for type=0, and the result replaces mFriendsList.
		requesturl = "get/getFriend.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&type=0&page=0";

		this.request(requesturl, null, null, null, new StringTaskHandler() {

			@Override
			public void onSuccess(String text) {
				ArrayList<GUUserInfo> friendsList = new ArrayList<GUUserInfo>();

				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(text);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = null;
					try {
						jsonObject = jsonArray.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					String userId = null;
					try {
						userId = jsonObject.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					GUUserInfo userInfo = GUUsersMgr.getInstance().getUserInfo(userId);
					try {
						userInfo.parseJsonObject(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					userInfo.notifyUI();
					friendsList.add(userInfo);
				}

				GUMyUserInfo.getInstance().mFriendsList.clear();
				for (GUUserInfo userInfo : friendsList) {
					GUMyUserInfo.getInstance().mFriendsList.add(userInfo);
				}
				PrivateActivity.this.mTableView.reloadData();
			}

			@Override
			public void onNetError() {

			}

			@Override
			public void onFail() {

			}

		});

	}

	@Override
	protected void onDestroy() {
		// Undoes both addObserver calls from onCreate before the activity is torn down.
		DTNotificationCenter.getInstance().removeObserver(this);
		super.onDestroy();
	}

	private class PrivateTableViewDataSource extends ATableViewDataSource {

		@Override
		public int numberOfSectionsInTableView(ATableView tableView) {
			// There are two sections when recent contacts exist (0 recent, 1 friends), otherwise
			// one section holding the friends. Example: 3 recent and 5 friends give sections of 3
			// and 5 rows; with no recent contacts, section 0 has the 5 friends.
			return (GUMyUserInfo.getInstance().mRecentList.size() > 0) ? 2 : 1;
		}

		@Override
		public int numberOfRowsInSection(ATableView tableView, int section) {
			if (GUMyUserInfo.getInstance().mRecentList.size() != 0) {
				if (section == 0) {
					return GUMyUserInfo.getInstance().mRecentList.size();
				} else {
					return GUMyUserInfo.getInstance().mFriendsList.size();
				}
			} else {
				return GUMyUserInfo.getInstance().mFriendsList.size();
			}
		}

		@Override
		public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			// Cells are reused by the "private_cell" identifier. Only a new cell gets the inflated
			// layout and a holder stored as its tag, and reused cells supply that holder at the
			// cast below.
			ATableViewCell cell = dequeueReusableCellWithIdentifier("private_cell");
			if (cell == null) {

				cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Default, "private_cell",
						PrivateActivity.this);

				cell.removeAllViews();
				cell.addView(PrivateActivity.this.mInflater.inflate(R.layout.item_relation, null));

				UserViewHolder userViewHolder = new UserViewHolder();
				userViewHolder.mMainPhotoImageView = (SmartImageView) cell.findViewById(R.id.item_relation_mainphoto_imageview);
				// Roundness is set once per new cell, because a reused cell keeps its image view.
				userViewHolder.mMainPhotoImageView.setRoundness(0.0f);
				userViewHolder.mNickNameTextView = (TextView) cell.findViewById(R.id.item_relation_nickname_textview);
				userViewHolder.mSectTitleTextView = (TextView) cell.findViewById(R.id.item_relation_sectinfo_textview);

				cell.setTag(userViewHolder);
			}

			UserViewHolder userViewHolder = (UserViewHolder) cell.getTag();
			// Uses the same section rule as numberOfRowsInSection: section 0 means recent only
			// while mRecentList is non-empty. Example: with 2 recent entries, index (1, 4) reads
			// mFriendsList.get(4).
			if (GUMyUserInfo.getInstance().mRecentList.size() != 0) {
				if (indexPath.getSection() == 0) {
					userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mRecentList.get(indexPath.getRow()), null);
					// mRecentMode is set before updateUI runs at the end, which reads it to choose
					// the second text line.
					userViewHolder.mRecentMode = true;
				} else {
					userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mFriendsList.get(indexPath.getRow()), null);
					userViewHolder.mRecentMode = false;
				}
			} else {
				userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mFriendsList.get(indexPath.getRow()), null);
				userViewHolder.mRecentMode = false;
			}
			userViewHolder.updateUI();

			return cell;
		}

		@Override
		public String titleForHeaderInSection(ATableView tableView, int section) {
			// Section 0 only holds recent contacts when there are any
			if (GUMyUserInfo.getInstance().mRecentList.size() != 0 && section == 0) {
				return "最近联系人";
			} else {
				return "好友列表";
			}
		}
	}

	private class PrivateTableViewDelegate extends ATableViewDelegate {

		@Override
		public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			// Every row has the same fixed height of 75.
			return 75;
		}

		@Override
		public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			GUUserInfo userInfo = null;
			// Resolves the tapped row with the data source's section mapping, so it picks the user
			// shown in that row.
			if (GUMyUserInfo.getInstance().mRecentList.size() != 0 && indexPath.getSection() == 0) {
				userInfo = GUMyUserInfo.getInstance().mRecentList.get(indexPath.getRow());
			} else {
				userInfo = GUMyUserInfo.getInstance().mFriendsList.get(indexPath.getRow());
			}
			// The user id is handed over through the static ChatActivity.sUserID, which is set
			// before openActivity starts the screen.
			ChatActivity.sUserID = userInfo.mUserID;
			openActivity(PrivateActivity.this, ChatActivity.class, "私信");
			super.didSelectRowAtIndexPath(tableView, indexPath);
		}

	}

	private class UserViewHolder extends BaseUserViewHolder {
		private SmartImageView mMainPhotoImageView;
		private TextView mNickNameTextView;
		private TextView mSectTitleTextView;
		public boolean mRecentMode = false;

		@Override
		public void updateUI() {
			// Photo ids shorter than five characters name a bundled drawable built as "dhi" plus
			// the id (an id of "7" gives "dhi7"); longer ids are loaded from getHeadPic.php.
			if (this.mUserInfo.mMainPhotoID.length() < 5) {
				this.mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(PrivateActivity.this, "dhi"
						+ this.mUserInfo.mMainPhotoID));
			} else {
				this.mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + this.mUserInfo.mMainPhotoID);
			}

			this.mNickNameTextView.setText(this.mUserInfo.mNickName);

			if (this.mRecentMode) {
				// Recent rows show the last contact time, and the L suffix makes the product by
				// 1000 a long; other rows show the sect name followed by the level name.
				this.mSectTitleTextView.setText(TimeUtil.getGUTime(this.mUserInfo.mLastTouchTime * 1000L));
			} else {
				this.mSectTitleTextView.setText(this.mUserInfo.getSectName() + this.mUserInfo.mSectLevelName);
			}
		}
	}
}
