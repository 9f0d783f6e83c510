/*
 * Holds one published message filled from server JSON. The two public parse methods differ only in
 * where the sender ID comes from, and both go through parseFields. Sender details are not stored
 * here but in the user record that GUUsersMgr gives for mUserID.
 */
package com.ixrario.bean;

import org.json.JSONException;
import org.json.JSONObject;

// 江湖消息（荐股、秘籍、娱乐）
public class GUMessage extends GUData {
	public String mMsgID = "";
	public String mUserID = "";			// 发布者ID
	public String mTitle = "";
	public String mContent = "";		// 图片以 %%pic&&名字&&pic%% 嵌在正文中
	public long mTime;					// 秒
	public int mType;					// 1 荐股，2 秘籍，3 娱乐
	public int mAuthorize;				// 0 公开，1 派内，其它 收费
	public int mUpNumber;
	public int mDownNumber;
	public boolean mUpSent;
	public boolean mDownSent;
	public String mReadNumber = "0";
	public String mReplyNumber = "0";
	public String mRQZ = "0";			// 人气
	public String mRecommendedPrice = "0";	// 推荐价
	public String mIncrease = "0";		// 涨幅，"0" 表示未计算
	public String mCode;				// 股票代码
	public String mPrice = "";			// 当前价
	private String mSectName = "无门派";	// 发布时所在门派

	/**
	 * When there is no uid, the previous sender ID is kept.
	 */
	public void parseJsonObject(JSONObject jo) throws JSONException {
		if (jo.has("uid"))
			mUserID = jo.getString("uid");
		parseFields(jo);
	}

	// 用户信息里的消息：以该用户为发布者
	public void parseJsonObjectFromUserJsonObject(JSONObject jo, String userID) throws JSONException {
		mUserID = userID;
		parseFields(jo);
	}

	private void parseFields(JSONObject jo) throws JSONException {
		// id is the only required key: getString throws JSONException when it is missing, and any
		// other key that is absent keeps its current value.
		mMsgID = jo.getString("id");
		if (jo.has("title"))
			mTitle = jo.getString("title");
		if (jo.has("con"))
			mContent = jo.getString("con");
		if (jo.has("time"))
			mTime = jo.getLong("time");
		if (jo.has("type"))
			mType = jo.getInt("type");
		if (jo.has("authorise"))
			mAuthorize = jo.getInt("authorise");
		if (jo.has("up"))
			mUpNumber = jo.getInt("up");
		if (jo.has("down"))
			mDownNumber = jo.getInt("down");
		if (jo.has("read"))
			mReadNumber = jo.getString("read");
		if (jo.has("reply"))
			mReplyNumber = jo.getString("reply");
		if (jo.has("rqz"))
			mRQZ = jo.getString("rqz");
		if (jo.has("price"))
			mRecommendedPrice = jo.getString("price");
		if (jo.has("increase"))
			mIncrease = jo.getString("increase");
		if (jo.has("code"))
			mCode = jo.getString("code");
		if (jo.has("mname")) {
			mSectName = jo.getString("mname");
			// An empty mname falls back to the default sect name, the same as having no mname at
			// all.
			if (mSectName.length() == 0)
				mSectName = "无门派";
		}
		// 发布者字段在消息的顶层
		if (jo.has("name"))
			getSenderInfo().parseJsonObjectFromMsg(jo);
	}

	/**
	 * The record is looked up on every call rather than cached, so a later change to mUserID takes
	 * effect.
	 */
	public GUUserInfo getSenderInfo() {
		return GUUsersMgr.getInstance().getUserInfo(mUserID);
	}

	public String getSenderNickName() {
		return getSenderInfo().mNickName;
	}

	public String getSenderMainPhoto() {
		return getSenderInfo().mMainPhotoID;
	}

	public String getSenderSectTitle() {
		return getSenderInfo().mSectLevelName;
	}

	public String getSectNameWhileSending() {
		return mSectName;
	}

	// 列表中显示的内容，去掉图片标记（含被截断在末尾的）
	public String getShortCutContent() {
		// The match is non-greedy and runs from %%pic&& to the nearest &&pic%% or the end:
		// "a%%pic&&x&&pic%%b%%pic&&y" becomes "ab".
		return mContent.replaceAll("%%pic&&.*?(&&pic%%|$)", "");
	}

	@Override
	public String getNotificationKey() {
		// Built from mMsgID, so observers must register after the ID is set.
		return "GUMessage:" + mMsgID + "_updated";
	}
}
