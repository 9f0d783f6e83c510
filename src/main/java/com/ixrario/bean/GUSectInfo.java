/*
 * Holds one sect's data, filled from several JSON shapes: the sect detail, the user profile, and
 * the member arrays. GUSectsMgr caches one object per sect id. When this object is the current
 * user's sect, parsing also calls GUMyUserInfo.save(), and notifyUI also notifies the user
 * profile. The member list shows the current user when it is empty and the user belongs to this
 * sect.
 */
package com.ixrario.bean;

import com.dtlib.model.b.log.DTLog;
import com.dtlib.model.c.tool.DTNotificationCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 门派信息
public final class GUSectInfo extends GUData {
	public String mSectID;
	public String mIMGroupID;
	public String mOwnerID;
	public String mSectName;
	public String mMainPhotoID;
	public String mDescription;
	public String mContent;
	public String mTag;
	public String mTime;

	public String mPopularValue; // 人气值
	public String mFansCount; // 粉丝数量
	public String mRank; // 排名

	public boolean mJoinRequestSent; // 已发送加入申请标志
	public String mLevel; // 门派等级
	public String mMembersCount; //门派人数
	/**
	 * The notification key includes mSectID, so observers are tied to the id held when the key is
	 * built.
	 */
	public GUUserInfoGroup mUsersList = new GUUserInfoGroup() { // 门派用户列表
		@Override
		public String getNotificationKey() {
			return "sect_" + GUSectInfo.this.mSectID + "_usersList";
		}

		@Override
		public int size() {
			if( super.size() == 0 )
				if( GUMyUserInfo.getInstance().getSectID().equals(GUSectInfo.this.mSectID) )
					addUserInfo(GUMyUserInfo.getInstance());
			return super.size();
		}
	};
	public ArrayList<GUMessage> mMsgsList = new ArrayList<GUMessage>();

	/**
	 * Counts and the photo id default to the string "0", matching the string form the parsers
	 * store.
	 */
	public GUSectInfo() {
		mSectID = "";
		mIMGroupID = "";
		mOwnerID = "";
		mSectName = "";
		mMainPhotoID = "0";
		mDescription = "";
		mContent = "";
		mTag = "";
		mTime = "";

		mPopularValue = "0";
		mFansCount = "0";
		mRank = "0";

		mJoinRequestSent = false;
		mLevel = "0";
		mMembersCount = "0";
	}

	/**
	 * If this object already has an id, a payload with a different "id" is logged and ignored.
	 * With an empty mSectID, any id is accepted but not adopted. "name" takes precedence over
	 * "mname".
	 */
	public void parseJsonObject(JSONObject jo) throws JSONException {
		if (jo.has("id")) {
			String id = jo.getString("id");
			if (mSectID.length() > 0 && !mSectID.equals(id)) {
				DTLog.logError();
				return;
			}
		}
		if (jo.has("name"))
			mSectName = jo.getString("name");
		else if (jo.has("mname"))
			mSectName = jo.getString("mname");
		// The save runs before the later fields are read, so only the name is current in what it
		// stores. The save after "mpgroupid" covers the group id.
		if (this == GUMyUserInfo.getInstance().getSectInfo())
			GUMyUserInfo.getInstance().save();
		if (jo.has("mip"))
			mMainPhotoID = jo.getString("mip");
		if (jo.has("con"))
			mContent = jo.getString("con");
		if (jo.has("discription"))
			mDescription = jo.getString("discription");
		if (jo.has("hyd"))
			mPopularValue = jo.getString("hyd");
		if (jo.has("tag"))
			mTag = jo.getString("tag");
		if (jo.has("fans"))
			mFansCount = jo.getString("fans");
		if (jo.has("mpgroupid")) {
			mIMGroupID = jo.getString("mpgroupid");
			if (this == GUMyUserInfo.getInstance().getSectInfo())
				GUMyUserInfo.getInstance().save();
		}
		if (jo.has("uid")) {
			mOwnerID = jo.getString("uid");
			GUUserInfo ownerInfo = getOwnerUserInfo();
			if (ownerInfo != null && jo.has("uname"))
				ownerInfo.mNickName = jo.getString("uname");
			if (ownerInfo != null && jo.has("hip"))
				ownerInfo.mMainPhotoID = jo.getString("hip");
			// size() may first add the current user, so the owner is only added if the list is
			// still empty. ownerInfo is null when uid is empty or "0".
			if (mUsersList.size() == 0)
				mUsersList.addUserInfo(ownerInfo);
		}
		if (jo.has("members"))
			mMembersCount = jo.getString("members");

		// "jhs" replaces the list completely. Messages come from the GUMsgsMgr cache by id, so the
		// same object is shared with other lists. An entry without "id" throws partway through and
		// leaves a partial list.
		if (jo.has("jhs")) {
			mMsgsList.clear();
			JSONArray ja = jo.getJSONArray("jhs");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo2 = ja.getJSONObject(i);
				String msgID = jo2.getString("id");
				GUMessage gum = GUMsgsMgr.getInstance().getGUMsg(msgID);
				gum.parseJsonObject(jo2);
				gum.notifyUI();
				mMsgsList.add(gum);
			}
		}
	}

	/**
	 * A missing or empty "mname" becomes "无门派". A missing "mhip" becomes "0", but an empty one is
	 * kept.
	 */
	public void parseJsonObjectFromUser(JSONObject jo) throws JSONException {
		if (jo.has("mname"))
			mSectName = jo.getString("mname");
		else
			mSectName = "无门派";
		if (mSectName.length() == 0)
			mSectName = "无门派";
		if (this == GUMyUserInfo.getInstance().getSectInfo())
			GUMyUserInfo.getInstance().save();
		if (jo.has("mhip"))
			mMainPhotoID = jo.getString("mhip");
		else
			mMainPhotoID = "0";
	}

	@Override
	public String getNotificationKey() {
		return "GUSectInfoUpdated:" + mSectID;
	}

	/**
	 * The user's own notification is also posted, so views showing the user's sect refresh too.
	 */
	@Override
	public void notifyUI() {
		DTNotificationCenter.getInstance().postNotification(getNotificationKey());
		if( GUMyUserInfo.getInstance().getSectInfo() == this )
			GUMyUserInfo.getInstance().notifyUI();
	}

	/**
	 * Appends without clearing and returns the number of parsed entries. For example, 3 entries
	 * added to a list of 2 return 3, not 5.
	 */
	public static int getMembers(String json, ArrayList<GUUserInfo> usersList) throws JSONException {
		JSONArray ja = new JSONArray(json);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			String id = jo.getString("id");
			GUUserInfo ui = GUUsersMgr.getInstance().getUserInfo(id);
			ui.parseJsonObjectFromMember(jo);
			ui.notifyUI();
			usersList.add(ui);
		}
		return ja.length();
	}

	public static int getMembers(String json, GUUserInfoGroup usersList) throws JSONException {
		JSONArray ja = new JSONArray(json);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			String id = jo.getString("id");
			GUUserInfo ui = GUUsersMgr.getInstance().getUserInfo(id);
			ui.parseJsonObjectFromMember(jo);
			ui.notifyUI();
			usersList.add(ui);
		}
		return ja.length();
	}

	/**
	 * A null, "" or "0" owner id means there is no owner.
	 */
	public GUUserInfo getOwnerUserInfo() {
		if (mOwnerID == null)
			return null;
		if (mOwnerID.length() == 0 || mOwnerID.equals("0"))
			return null;
		return GUUsersMgr.getInstance().getUserInfo(mOwnerID);
	}

	public String getOwnerNickName() {
		GUUserInfo ownerInfo = getOwnerUserInfo();
		return ownerInfo == null ? "" : ownerInfo.mNickName;
	}
}
