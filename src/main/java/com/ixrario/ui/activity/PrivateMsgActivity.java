/*
 * Shows a relations table with three fixed sections (focus users, recent contacts and friends),
 * each read from a list on the GUMyUserInfo singleton. onCreate wires the table and then sends one
 * getFriend.php request with type=2 that returns all relations. Each user is sorted by
 * mRelationType, "1" into the focus list and "2" into the friends list, and both singleton lists
 * are replaced before the table reloads. mRecentList is only read here, so section 1 shows
 * whatever that list already holds. Tapping a row sets DetailActivity's static user fields and
 * opens DetailActivity.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关系链
 * */
public final class PrivateMsgActivity extends BaseActivity {

	private ATableView mTableView;
	/**
	 * Set in onCreate and used by the data source to inflate the layout of each new cell.
	 */
	private LayoutInflater mInflater;

	private RelationsTableViewDataSource mRelationsTableViewDataSource = new RelationsTableViewDataSource();
	private RelationsTableViewDelegate mRelationsTableViewDelegate = new RelationsTableViewDelegate();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relations);

		this.mTitleBarMiddleView.setText("关系链");

		mInflater = LayoutInflater.from(this);

		mTableView = (ATableView) findViewById(R.id.relations_tableview);
		mTableView.setDataSource(mRelationsTableViewDataSource);
		mTableView.setDelegate(mRelationsTableViewDelegate);

		// The type=2 reply carries both relation kinds in one array, and mRelationType splits them
		// below.
		String requesturl = "get/getFriend.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&type=2&page=0";

		this.request(requesturl, null, null, null, new StringTaskHandler() {

			@Override
			public void onSuccess(String text) {
				// These are the same singleton lists PrivateActivity shows, so loading this screen
				// replaces their contents. The reply is parsed into new lists first, so a bad
				// response leaves them and the table as they were.
				ArrayList<GUUserInfo> friendsList = new ArrayList<GUUserInfo>();
				ArrayList<GUUserInfo> focusList = new ArrayList<GUUserInfo>();

				JSONArray jsonArray = null;
				try {
					// The reply must be a JSON array; if it is not, the handler returns before any
					// list or the table is changed.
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
						// Any bad element returns before the lists are replaced, so the entries
						// parsed so far are dropped.
						return;
					}
					String userId = null;
					try {
						userId = jsonObject.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					// Each user comes from GUUsersMgr by id and is filled in place from its JSON
					// object, then notifyUI is called on it.
					GUUserInfo userInfo = GUUsersMgr.getInstance().getUserInfo(userId);
					try {
						userInfo.parseJsonObject(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					userInfo.notifyUI();
					// Only "1" and "2" are kept, so any other mRelationType is parsed and notified
					// but lands in neither list. Example: types 1, 2 and 3 give one focus entry,
					// one friend and one dropped user.
					if (userInfo.mRelationType.equals("1")) {
						focusList.add(userInfo);
					} else if (userInfo.mRelationType.equals("2")) {
						friendsList.add(userInfo);
					}
				}

				// Both lists are cleared and refilled in place, so the singleton list objects stay
				// the same.
				GUMyUserInfo.getInstance().mFriendsList.clear();
				GUMyUserInfo.getInstance().mFocusList.clear();
				for (GUUserInfo userInfo : friendsList) {
					GUMyUserInfo.getInstance().mFriendsList.add(userInfo);
				}
				for (GUUserInfo userInfo : focusList) {
					GUMyUserInfo.getInstance().mFocusList.add(userInfo);
				}
				// One reload, after both lists have been set.
				PrivateMsgActivity.this.mTableView.reloadData();
			}

			@Override
			public void onNetError() {

			}

			@Override
			public void onFail() {

			}

		});

	}

	private class RelationsTableViewDataSource extends ATableViewDataSource {

		@Override
		public int numberOfSectionsInTableView(ATableView tableView) {
			// There are always three sections; a section whose list is empty simply has zero rows.
			return 3;
		}

		@Override
		public int numberOfRowsInSection(ATableView tableView, int section) {
			// Section 0 reads mFocusList, section 1 (最近联系人) mRecentList and section 2 (好友列表)
			// mFriendsList. cellForRowAtIndexPath and didSelectRowAtIndexPath use the same mapping.
			if (section == 0) {
				return GUMyUserInfo.getInstance().mFocusList.size();
			} else if (section == 1) {
				return GUMyUserInfo.getInstance().mRecentList.size();
			} else {
				return GUMyUserInfo.getInstance().mFriendsList.size();
			}
		}

		@Override
		public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			// Cells are reused by the "relation_cell" identifier. A new cell gets the
			// item_relation layout and a holder stored as its tag, and the cast below takes that
			// holder back.
			ATableViewCell cell = dequeueReusableCellWithIdentifier("relation_cell");
			if (cell == null) {

				cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Default, "relation_cell",
						PrivateMsgActivity.this);

				cell.removeAllViews();
				cell.addView(PrivateMsgActivity.this.mInflater.inflate(R.layout.item_relation, null));

				UserViewHolder userViewHolder = new UserViewHolder();
				userViewHolder.mMainPhotoImageView = (SmartImageView) cell.findViewById(R.id.item_relation_mainphoto_imageview);
				userViewHolder.mMainPhotoImageView.setRoundness(0.0f);
				userViewHolder.mNickNameTextView = (TextView) cell.findViewById(R.id.item_relation_nickname_textview);
				userViewHolder.mSectTitleTextView = (TextView) cell.findViewById(R.id.item_relation_sectinfo_textview);

				cell.setTag(userViewHolder);
			}

			UserViewHolder userViewHolder = (UserViewHolder) cell.getTag();
			// Picks the list for the row's section with the same mapping as numberOfRowsInSection;
			// for example, index (2, 0) is mFriendsList.get(0).
			if (indexPath.getSection() == 0) {
				userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mFocusList.get(indexPath.getRow()), null);
			} else if (indexPath.getSection() == 1) {
				userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mRecentList.get(indexPath.getRow()), null);
			} else {
				userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mFriendsList.get(indexPath.getRow()), null);
			}

			return cell;
		}

		@Override
		public String titleForHeaderInSection(ATableView tableView, int section) {
			// Section 0, the focus section, gets an empty title, while sections 1 and 2 get the
			// recent and friends titles.
			return (section == 0) ? "" : (section == 1) ? "最近联系人" : "好友列表";
		}
	}

	private class RelationsTableViewDelegate extends ATableViewDelegate {

		@Override
		public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			// Every section uses the same fixed row height of 75.
			return 75;
		}

		@Override
		public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			GUUserInfo userInfo = null;
			if (indexPath.getSection() == 0) {
				userInfo = GUMyUserInfo.getInstance().mFocusList.get(indexPath.getRow());
			} else if (indexPath.getSection() == 1) {
				userInfo = GUMyUserInfo.getInstance().mRecentList.get(indexPath.getRow());
			} else {
				userInfo = GUMyUserInfo.getInstance().mFriendsList.get(indexPath.getRow());
			}
			// The chosen user is handed to DetailActivity through its static fields, which are set
			// before openActivity starts that screen.
			DetailActivity.sUserMode = true;
			DetailActivity.sUserID = userInfo.mUserID;
			openActivity(PrivateMsgActivity.this, DetailActivity.class, "关系链");
			super.didSelectRowAtIndexPath(tableView, indexPath);
		}

	}

	private class UserViewHolder extends BaseUserViewHolder {
		private SmartImageView mMainPhotoImageView;
		private TextView mNickNameTextView;
		private TextView mSectTitleTextView;

		@Override
		public void updateUI() {
			// Ids under five characters select a bundled drawable named "dhi" plus the id; longer
			// ids load from getHeadPic.php.
			if (this.mUserInfo.mMainPhotoID.length() < 5) {
				this.mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(PrivateMsgActivity.this, "dhi"
						+ this.mUserInfo.mMainPhotoID));
			} else {
				this.mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + this.mUserInfo.mMainPhotoID);
			}

			this.mNickNameTextView.setText(this.mUserInfo.mNickName);

			// Unlike the holder in PrivateActivity, this one has no recent mode, so the second
			// line always shows the sect name followed by the level name.
			this.mSectTitleTextView.setText(this.mUserInfo.getSectName() + this.mUserInfo.mSectLevelName);
		}
	}

}
