/*
 * Keeps the signed-in user's profile as one lazily created singleton that is shared with
 * GUUsersMgr. The private constructor restores the fields from MainActivity's shared preferences,
 * and save() writes them back under the same keys. parseJsonObject and parseJsonObjectFromResume
 * merge server JSON into the same object and register it again with GUUsersMgr.
 * MainActivity.sSingleton and its preferences must exist before the first getInstance() call.
 * Otherwise the constructor logs an error, and the instance keeps its defaults for the rest of the
 * process, because it is never rebuilt.
 */
package com.ixrario.bean;

import android.content.SharedPreferences;

import com.dtlib.model.b.log.DTLog;
import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.ui.activity.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// 我的设备的用户信息
public final class GUMyUserInfo extends GUUserInfo {
	public String mMD5Psd;
	public int mJHNewsCount;
	public int mFriendsCircleNewsCount;
	public int mApplyNewsCount;
	public int mWeChatPaymentNewsCount;
	
	public String mTel = "";

	/**
	 * Zeroes the counters first, so they are valid even on the early returns. If no user id is
	 * stored, it returns before registering and before reading any other key, leaving mTel as "".
	 */
	private GUMyUserInfo() {
		mJHNewsCount = 0;
		mFriendsCircleNewsCount = 0;
		mApplyNewsCount = 0;
		mWeChatPaymentNewsCount = 0;
		if (MainActivity.sSingleton == null) {
			DTLog.logError();
			return;
		}
		if (MainActivity.sSingleton.mSharedPreferences == null) {
			DTLog.logError();
			return;
		}
		mUserID = MainActivity.sSingleton.mSharedPreferences.getString("id", "");
		if (mUserID.length() == 0)
			return;
		// Registration comes before the remaining fields are read, but it is the same object, so
		// the manager sees the values filled in below.
		GUUsersMgr.getInstance().addGUUserInfo(mUserID, this);

		mTel = MainActivity.sSingleton.mSharedPreferences.getString("tel", "");
		mMD5Psd = MainActivity.sSingleton.mSharedPreferences.getString("md5pass", "");
		// The getString default only covers a missing key, so the length check is needed for a
		// stored empty name.
		mNickName = MainActivity.sSingleton.mSharedPreferences.getString("name", "游客");
		if (mNickName.length() == 0)
			mNickName = "游客";
		mMoney = MainActivity.sSingleton.mSharedPreferences.getString("money", "0");
		if (mMoney.length() == 0)
			mMoney = "0";

		mMainPhotoID = MainActivity.sSingleton.mSharedPreferences.getString("hip", "0");
		if (mMainPhotoID.length() == 0)
			mMainPhotoID = "0";
		mSign = MainActivity.sSingleton.mSharedPreferences.getString("discrib", "");
		// A stored signature of "无" is shown as an empty signature.
		if (mSign.equals("无"))
			mSign = "";
		mLevel = MainActivity.sSingleton.mSharedPreferences.getString("level", "0");
		if (mLevel.length() == 0)
			mLevel = "0";
		mLevelName = MainActivity.sSingleton.mSharedPreferences.getString("lname", "");
		// The sect id has to be set before getSectInfo() below, because that lookup depends on it.
		setSectID(MainActivity.sSingleton.mSharedPreferences.getString("mid", ""));
		mSectLevel = MainActivity.sSingleton.mSharedPreferences.getString("mpl", "");
		mSectLevelName = MainActivity.sSingleton.mSharedPreferences.getString("mlname", "");
		
		GUSectInfo sectInfo = getSectInfo();
		if (sectInfo != null) {
			sectInfo.mSectName = MainActivity.sSingleton.mSharedPreferences.getString("mname", "");
			if (sectInfo.mSectName.length() == 0)
				sectInfo.mSectName = "无门派";
			sectInfo.mMainPhotoID = MainActivity.sSingleton.mSharedPreferences.getString("mhip", "0");
			if (sectInfo.mMainPhotoID.length() == 0)
				sectInfo.mMainPhotoID = "0";
			sectInfo.mIMGroupID = MainActivity.sSingleton.mSharedPreferences.getString("groupID", "");
			sectInfo.mContent = MainActivity.sSingleton.mSharedPreferences.getString("mdiscrib", "");
			sectInfo.mTag = MainActivity.sSingleton.mSharedPreferences.getString("mptag", "");
		}
	}
	
	/**
	 * Only the phone number decides guest status, so a user with an id but no phone counts as a
	 * guest.
	 */
	public boolean isGuest() {
		return mTel == null || mTel.length() == 0;
	}

	@Override
	public String getNotificationKey() {
		return "MyUserInfoUpdated";
	}

	@Override
	public void parseJsonObject(JSONObject jo) throws JSONException {
		super.parseJsonObject(jo);
		if (jo.has("md5pass"))
			mMD5Psd = jo.getString("md5pass");
		else
			mMD5Psd = "";
		if (jo.has("jh")) {
			JSONObject joJH = jo.getJSONObject("jh");
			mJHNewsCount = Integer.parseInt(joJH.getString("count"));
		}
		if (jo.has("gyq")) {
			JSONObject joGYQ = jo.getJSONObject("gyq");
			mFriendsCircleNewsCount = Integer.parseInt(joGYQ.getString("count"));
		}
		if (jo.has("apply")) {
			JSONObject joApply = jo.getJSONObject("apply");
			mApplyNewsCount = Integer.parseInt(joApply.getString("count"));
		}
		if (jo.has("wxpay"))
			mWeChatPaymentNewsCount = Integer.parseInt(jo.getString("wxpay"));
		
		GUUsersMgr.getInstance().addGUUserInfo(mUserID, this);
	}

	/**
	 * The payload is ignored unless its "id" matches the current user, and a missing "id" throws
	 * JSONException. A missing name becomes "", not the "游客" used by the constructor, and a
	 * missing money keeps the old value. The sect id is read from "mp" here, while the preferences
	 * use "mid".
	 */
	public void parseJsonObjectFromResume(JSONObject jo) throws JSONException {
		if (!mUserID.equals(jo.getString("id")))
			return;
		if (jo.has("lname"))
			mLevelName = jo.getString("lname");
		else
			mLevelName = "菜鸟";
		if (mLevelName.length() == 0)
			mLevelName = "菜鸟";
		if (jo.has("level"))
			mLevel = jo.getString("level");
		else
			mLevel = "0";
		if (mLevel.length() == 0)
			mLevel = "0";
		if (jo.has("name"))
			mNickName = jo.getString("name");
		else
			mNickName = "";
		if (jo.has("money"))
			mMoney = jo.getString("money");

		if (jo.has("mlname"))
			mSectLevelName = jo.getString("mlname");
		else
			mSectLevelName = "菜鸟";
		if (mSectLevelName.length() == 0)
			mSectLevelName = "菜鸟";

		if (jo.has("mp"))
			setSectID(jo.getString("mp"));
		// GUSectsMgr.getSectInfo creates an entry on demand, so si is never null once a sect id is
		// set. Note that "mpl" goes into the sect's mLevel here, not into mSectLevel.
		if (getSectID().length() > 0) {
			GUSectInfo si = GUSectsMgr.getInstance().getSectInfo(getSectID());
			if (jo.has("mname"))
				si.mSectName = jo.getString("mname");
			if (jo.has("groupid"))
				si.mIMGroupID = jo.getString("groupid");
			if (jo.has("mpl"))
				si.mLevel = jo.getString("mpl");
			si.notifyUI();
		}
		
		if (jo.has("jh")) {
			JSONObject joJH = jo.getJSONObject("jh");
			mJHNewsCount = Integer.parseInt(joJH.getString("count"));
		}
		if (jo.has("gyq")) {
			JSONObject joGYQ = jo.getJSONObject("gyq");
			mFriendsCircleNewsCount = Integer.parseInt(joGYQ.getString("count"));
		}
		if (jo.has("apply")) {
			JSONObject joApply = jo.getJSONObject("apply");
			mApplyNewsCount = Integer.parseInt(joApply.getString("count"));
		}
		if (jo.has("wxpay"))
			mWeChatPaymentNewsCount = Integer.parseInt(jo.getString("wxpay"));

		GUUsersMgr.getInstance().addGUUserInfo(mUserID, this);
	}

	/**
	 * Writes every key that the constructor reads. Concatenating with "" turns each value into a
	 * String, and a null field is stored as the text "null".
	 */
	public void save() {
		SharedPreferences.Editor editor = MainActivity.sSingleton.mSharedPreferences.edit();
		editor.putString("id", mUserID + "");
		editor.putString("tel", mTel + "");
		editor.putString("md5pass", mMD5Psd + "");
		editor.putString("name", mNickName + "");
		editor.putString("money", mMoney + "");
		editor.putString("hip", mMainPhotoID + "");
		editor.putString("discrib", mSign + "");
		editor.putString("level", mLevel + "");
		editor.putString("lname", mLevelName + "");
		editor.putString("mid", getSectID());
		editor.putString("mpl", mSectLevel);
		editor.putString("mlname", mSectLevelName);
		if (getSectInfo() != null) {
			editor.putString("mname", getSectName() + "");
			editor.putString("mhip", getSectMainPhotoID() + "");
			editor.putString("groupID", getSectInfo().mIMGroupID + "");
			editor.putString("mdiscrib", getSectInfo().mContent + "");
			editor.putString("mptag", getSectInfo().mTag + "");
		} else {
			editor.putString("mname", "");
			editor.putString("mhip", "");
			editor.putString("groupID", "");
			editor.putString("mdiscrib", "");
			editor.putString("mptag", "");
		}
		// commit() writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.commit();
	}
	
	/**
	 * volatile plus the second null check inside the lock make sure the constructor runs once and
	 * other threads see a fully built object.
	 */
	private static volatile GUMyUserInfo sSingleton = null;
	public static GUMyUserInfo getInstance() {
		if (sSingleton == null) {
			synchronized (GUMyUserInfo.class) {
				if (sSingleton == null) {
					sSingleton = new GUMyUserInfo();
				}
			}
		}
		return sSingleton;
	}

	// 常规操作的判断，没有用户ID或手机号时需要登录
	public boolean commonNeedLogin() {
		return (mUserID.length() == 0 || mTel.length() == 0);
	}

	// 处理收藏帖子
	public ArrayList<GUMessage> mFavoriteMsgsList = new ArrayList<GUMessage>();

	public String getFavorListNotificationKey() {
		return "MyFavorListUpdated";
	}

	public void notifyFavorListUpdated() {
		DTNotificationCenter.getInstance().postNotification(getFavorListNotificationKey());
	}

	@Override
	public void setSectID(String value) {
		super.setSectID(value);
	}

	// 好友列表
	public GUUserInfoGroup mFriendsList = new GUUserInfoGroup() {
		@Override
		public int size() {
			if( super.size() == 0 )
				addUserInfo(GUMyUserInfo.getInstance());
			return super.size();
		}

		@Override
		public String getNotificationKey() {
			return "MyFriendsList";
		}
	};
	// 关注列表
	public GUUserInfoGroup mFocusList = new GUUserInfoGroup() {
		@Override
		public String getNotificationKey() {
			return "MyFocusList";
		}
	};
	// 最近列表
	public GUUserInfoGroup mRecentList = new GUUserInfoGroup() {
		@Override
		public String getNotificationKey() {
			return "MyRecentList";
		}
	};
}
