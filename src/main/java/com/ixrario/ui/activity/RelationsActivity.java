/*
 * Shows the signed-in user's friends and followed users in a two-section table backed by the lists
 * held on GUMyUserInfo. onCreate registers for change notifications on both lists and fetches
 * relations once from the server. It then sorts each reply element into a list by its relation
 * type and reloads the table. The data source and delegate read those same lists by section, with
 * section 0 for friends and section 1 for followed users. Tapping a row passes the user ID to
 * DetailActivity through its static fields.
 */
package com.ixrario.ui.activity;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelationsActivity extends BaseActivity {
	
	private LayoutInflater mInflater;
	private ATableView mTableView;
	private RelationsTableViewDataSource mRelationsTableViewDataSource = new RelationsTableViewDataSource();
	private RelationsTableViewDelegate mRelationsTableViewDelegate = new RelationsTableViewDelegate();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relations);
		mTitleBarMiddleView.setText("关系链");
		
		mInflater = LayoutInflater.from(this);
		
		mTableView = (ATableView) findViewById(R.id.relations_tableview);
		mTableView.setDataSource(mRelationsTableViewDataSource);
		mTableView.setDelegate(mRelationsTableViewDelegate);
		
		
		// Observers are keyed on each list's notification key and are all removed together in
		// onDestroy.
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().mFriendsList.getNotificationKey(), this);
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().mFocusList.getNotificationKey(), this);
		
		// The query carries the current user ID and asks only for page 0, so this single request
		// fills both lists.
		String url = "get/getFriend.php?uid="+GUMyUserInfo.getInstance().mUserID+"&type=2&page=0";
		request(url, null, null, null, new StringTaskHandler() {
			@Override
			public void onSuccess(String content) {
				// The reply is parsed into new lists first, so a bad reply leaves both lists and
				// the table as they were.
				ArrayList<GUUserInfo> friendsList = new ArrayList<GUUserInfo>();
				ArrayList<GUUserInfo> focusList = new ArrayList<GUUserInfo>();
				try {
					JSONArray jsonArray = new JSONArray(content);
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String userID = jsonObject.getString("id");
							// The user object comes from GUUsersMgr by id rather than being built
							// here, and notifyUI runs after each parse.
							GUUserInfo userInfo = GUUsersMgr.getInstance().getUserInfo(userID);
							userInfo.parseJsonObject(jsonObject);
							userInfo.notifyUI();
							// Relation type "1" goes to followed users and "2" to friends; any
							// other value is parsed but appears in neither section.
							if(userInfo.mRelationType.equals("1")){
								focusList.add(userInfo);
							}else if(userInfo.mRelationType.equals("2")){
								friendsList.add(userInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// One bad element ends the loop before the lists are replaced, so the
							// table still shows its old rows.
							return;
						}
					}
					// The lists are cleared and refilled in place, which keeps the same list
					// objects whose notification keys were observed in onCreate.
					GUMyUserInfo.getInstance().mFriendsList.clear();
					GUMyUserInfo.getInstance().mFocusList.clear();
					for (GUUserInfo userInfo : friendsList) {
						GUMyUserInfo.getInstance().mFriendsList.add(userInfo);
					}
					for (GUUserInfo userInfo : focusList) {
						GUMyUserInfo.getInstance().mFocusList.add(userInfo);
					}
					// reloadData makes the table re-read the section and row counts from the data
					// source.
					mTableView.reloadData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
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
		// Observers are removed before super.onDestroy, so notifications stop reaching this
		// activity once it is torn down.
		DTNotificationCenter.getInstance().removeObserver(this);
		super.onDestroy();
	}
	
	private class RelationsTableViewDataSource extends ATableViewDataSource{

		@Override
		public int numberOfSectionsInTableView(ATableView tableView) {
			// The followed section exists only when its list is non-empty; with no friends and one
			// followed user there are 2 sections, and section 0 has 0 rows.
			return GUMyUserInfo.getInstance().mFocusList.size() > 0 ? 2 : 1 ;
		}

		@Override
		public int numberOfRowsInSection(ATableView tableView, int section) {
			return section == 0 ? GUMyUserInfo.getInstance().mFriendsList.size() : GUMyUserInfo.getInstance().mFocusList.size() ;
		}

		@Override
		public String titleForHeaderInSection(ATableView tableView, int section) {
			// Any section other than 0 is titled as the followed section.
			return section == 0 ? "好友" : "关注" ;
		}

		@Override
		public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			// Cells are reused under the "relation_cell" identifier. A new cell inflates the row
			// layout once and stores a holder in its tag, so reused cells skip the findViewById
			// lookups.
			ATableViewCell cell = dequeueReusableCellWithIdentifier("relation_cell");
			if(cell == null){
				cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Default, "relation_cell", RelationsActivity.this);
                cell.removeAllViews();
                cell.addView(mInflater.inflate(R.layout.item_relation, null));
				
				UserViewHolder userViewHolder = new UserViewHolder();
				userViewHolder.mMainPhotoImageView = (SmartImageView) cell.findViewById(R.id.item_relation_mainphoto_imageview);
				userViewHolder.mMainPhotoImageView.setRoundness(0);
				
				userViewHolder.mNickNameTextView = (TextView) cell.findViewById(R.id.item_relation_nickname_textview);
				userViewHolder.mSectTitleTextView = (TextView) cell.findViewById(R.id.item_relation_sectinfo_textview);
				
				cell.setTag(userViewHolder);
			}
			
			// The row index goes straight into the list for its section, so the counts returned
			// above must still match these lists when the row is drawn.
			UserViewHolder userViewHolder = (UserViewHolder) cell.getTag();
			if(indexPath.getSection() == 0){
				userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mFriendsList.get(indexPath.getRow()), null);
			}else{
				userViewHolder.setUserInfo(GUMyUserInfo.getInstance().mFocusList.get(indexPath.getRow()), null);
			}
			return cell;
		}
		
	}
	
	private class RelationsTableViewDelegate extends ATableViewDelegate{

		@Override
		public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			// Every row has the same fixed height of 75.
			return 75 ;
		}

		@Override
		public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
			GUUserInfo userInfo ;
			if(indexPath.getSection() == 0){
				userInfo = GUMyUserInfo.getInstance().mFriendsList.get(indexPath.getRow());
			}else{
				userInfo = GUMyUserInfo.getInstance().mFocusList.get(indexPath.getRow());
			}
			// DetailActivity reads its target from static fields, so both must be set before
			// openActivity starts it.
			DetailActivity.sUserMode = true ;
			DetailActivity.sUserID = userInfo.mUserID ;
			openActivity(RelationsActivity.this, DetailActivity.class, "关系链");
			super.didSelectRowAtIndexPath(tableView, indexPath);
		}
		
	}

	private class UserViewHolder extends BaseUserViewHolder{
		private SmartImageView mMainPhotoImageView;
		private TextView mNickNameTextView,mSectTitleTextView;
		@Override
		public void updateUI() {
			// short photo ids refer to bundled drawables, longer ones to uploaded pictures
			if(mUserInfo.mMainPhotoID.length() < 5){
				// For example, photo id "3" has length 1, so drawable "dhi3" is loaded; an id of
				// five or more characters is fetched by name from the head picture endpoint.
				mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(RelationsActivity.this, "dhi"+mUserInfo.mMainPhotoID));
			}else{
				mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name="+mUserInfo.mMainPhotoID);
			}
			
			mNickNameTextView.setText(mUserInfo.mNickName);
			// The sect line joins the sect name and the level name with no separator.
			mSectTitleTextView.setText(mUserInfo.getSectName()+mUserInfo.mSectLevelName);
		}
		
	}
}
