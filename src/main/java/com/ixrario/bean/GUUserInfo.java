/*
 * Holds one user's profile as string fields and fills it from three JSON shapes: a full user
 * record, a member record and the user fields embedded in a message. The full and member parsers
 * also walk the "jhs" array. Each conversation there is refreshed through GUMsgsMgr and prepended
 * to mMsgsList when new. Sect data is reached only through mSectID, which getSectInfo resolves via
 * the GUSectsMgr singleton, so the sect name and photo reflect whatever that manager holds at call
 * time.
 */
package com.ixrario.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//描述用户的基本信息
public class GUUserInfo extends GUData
{
	//用户ID
	public String	mUserID         = "";
	//用户昵称
	public String	mNickName       = "游客";
	//用户头像
	public String	mMainPhotoID    = "0";
	//用户签名
	public String	mSign           = "";
	//用户认证，认证后为有效值
	public String	mRQZ            = "0";
	//粉丝数量
	public String	mFansCount      = "0";
	//奖励富贝数量
	public String	mMoney          = "0";
	//用户 等级
	public String	mLevel          = "0";
	//用户等级称号
	public String	mLevelName      = "";
	//关系0表示没关注，1表示同时关注，2相互关注
	public String	mRelationType   = "0";
	//角色类型：1表示txtw, 2表示jefa
	public String	mRole           = "0";
	//上次看过对方的时间
	public long		mLastTouchTime  = 0;

	//用户好友、对话消息列表
	public ArrayList<GUMessage> mMsgsList = new ArrayList<GUMessage>();

	public boolean	mFriendRequestSent = false;	//是否发送过好友请求
	public boolean	mFocusCanceled     = false;	//是否取消过关注

	/**
	 * Kept private and set through setSectID; getSectInfo treats both "" and "0" as no sect.
	 */
	private String mSectID = "";					//门派ID

	public String mSectLevel = "0";					//用户的门派等级
	public String mSectLevelName = "菜鸟";			//用户的门派等级的称谓

	public GUUserInfo()
	{
		super();
	}

	//获得用户的门派信息
	public GUSectInfo getSectInfo()
	{
		// Both empty and "0" mean no sect, so callers get null without a manager lookup.
		if( mSectID.length() == 0 || mSectID.equals("0") )
		{
			return null;
		}

		GUSectsMgr sectsMgr = GUSectsMgr.getInstance();
		return sectsMgr.getSectInfo(mSectID);
	}

	//获得用户的门派名
	public String getSectName()
	{
		// Returns the fixed placeholder "无门派" instead of null when the user has no sect.
		GUSectInfo sectInfo = getSectInfo();
		if( sectInfo == null )
		{
			return "无门派";
		}

		return sectInfo.mSectName;
	}

	//获得用户的门派主图ID
	public String getSectMainPhotoID()
	{
		GUSectInfo sectInfo = getSectInfo();
		if( sectInfo == null )
		{
			// No sect yields "" here, not null.
			return "";
		}

		return sectInfo.mMainPhotoID;
	}

	//通过JsonOBject刷新
	public void parseJsonObject( JSONObject jsonObj ) throws JSONException
	{
		// getString throws JSONException when "id" or "name" is absent, so both are required; the
		// optional keys below are checked with has first.
		mUserID = jsonObj.getString("id");

		// When both keys exist the values are rotated before reading: the old "hip" is kept as
		// "mhip" and "uhip" takes its place. Putting null removes "uhip". The caller's JSONObject
		// is modified in place.
		if( jsonObj.has("hip") && jsonObj.has("uhip"))
		{
			jsonObj.put("mhip", jsonObj.getString("hip"));
			jsonObj.put("hip", jsonObj.getString("uhip"));
			jsonObj.put("uhip", null);
		}

		mNickName = jsonObj.getString("name");
		if( mNickName == null || mNickName.length() == 0 )
		{
			mNickName = "游客";
		}

		// A missing "discrib" keeps the previous mSign, so a refresh without it does not clear the
		// signature.
		if( jsonObj.has("discrib") )
		{
			mSign = jsonObj.getString("discrib");
		}

		if( mSign.equals("无")==true )
		{ //服务器的数据库，如果为空，填的总是“无”.
			mSign = "";
		}

		// money, level and lname keep their earlier values when absent; only an empty level is
		// normalised to "0".
		if( jsonObj.has("money") )
		{
			mMoney = jsonObj.getString("money");
		}

		if( jsonObj.has("level") )
		{
			mLevel = jsonObj.getString("level");
			if( mLevel.length() == 0 )
			{
				mLevel = "0";
			}
		}

		if( jsonObj.has("lname") )
		{
			mLevelName = jsonObj.getString("lname");
		}

		// Unlike the fields above, sect level name and sect level are reset to defaults when
		// absent or empty.
		if( jsonObj.has("mlname") )
		{
			mSectLevelName = jsonObj.getString("mlname");
		}
		else
		{
			mSectLevelName = "菜鸟";
		}
		if( mSectLevelName.length() == 0 )
		{
			mSectLevelName = "菜鸟";
		}

		if( jsonObj.has("mpl") )
		{ //门派等级
			mSectLevel = jsonObj.getString("mpl");
		}
		else
		{
			mSectLevel = "0";
		}
		if( mSectLevel.length() == 0 )
		{
			mSectLevel = "0";
		}

		// After the rotation above, this reads the former "uhip" value when both keys were
		// present; a missing or empty value falls back to "0".
		if( jsonObj.has("hip") )
		{ //hip需要确保放在discrib字段后面，传过来的格式为: 主图图片ID;用户hip
			mMainPhotoID = jsonObj.getString("hip");
		}
		else
		{
			mMainPhotoID = "0";
		}
		if( mMainPhotoID.length() == 0 )
		{
			mMainPhotoID = "0";
		}

		// role keeps its earlier value when the key is missing.
		if( jsonObj.has("role") )
		{
			mRole = jsonObj.getString("role");
		}

		if( jsonObj.has("relationtype") )
		{
			mRelationType = jsonObj.getString("relationtype");
		}

		// Example: {"relationtype":"1","rtype":"2"} ends with "2"; with only "relationtype"
		// present, "1" stays.
		if( jsonObj.has("rtype") )
		{ //关系类型，需要在后面，防止前面有后面没有，而被错误覆盖.
			mRelationType = jsonObj.getString("rtype");
		}
		// An empty string from either key becomes "0"; if neither key exists the earlier value
		// stays.
		if( mRelationType.length() == 0 )
		{
			mRelationType = "0";
		}

		if( jsonObj.has("lastime") )
		{ //上次看过对方的时间
			// parseLong throws NumberFormatException for a non-numeric value; it is unchecked and
			// escapes past the throws clause.
			mLastTouchTime = Long.parseLong(jsonObj.getString("lastime"));
		}

		if( jsonObj.has("mid") )
		{ //门派功能
			// Only updated when "mid" is present; otherwise the earlier sect ID is kept and used
			// below.
			setSectID( jsonObj.getString("mid") );
		}

		// A non-empty sect ID, new or kept from an earlier parse, hands this same user JSON to the
		// sect object from GUSectsMgr so it can update itself.
		if( mSectID.length() > 0 )
		{
			GUSectInfo sectInfo = GUSectsMgr.getInstance().getSectInfo(mSectID);
			sectInfo.parseJsonObjectFromUser(jsonObj);
		}

		if( jsonObj.has("jhs") )	//对话数组，参考例子:
		{
			/*
			 "jhs":
			    [
			        {
			            "id":"对话的id",
			            "contype":"1",
			            "time":"1429584138000",
			            "jhrlist":"投稿者的id",
			            "jts":
			                [
			                    {
			                        "esdv":"6.0",
			                        "jerelong":"0.0",
			                        "dict":"andr",
			                        "jeicon":"创建者昵称",
			                        "action":"ma",
			                        "jerelat":"0.0",
			                        "osvn":"android 4.4.2",
			                        "id":"...",
			                        "tappid":"19"
			                    }
			                ]
			            "refcvcount":"0",
			            "conuid":"是否认识此人（区分是群主还是投稿者）"
			        }
			    ]

			   	【有可能搞混，再仔细看看】
				"jhrlist":"投稿者的ID" //表示的其实是管理员，即创建者.用户ID无关.
				"conuid":"是否认识此人（区分是群主还是投稿者）" //是谁在和你对话，
				"jeicon" //表示的是创建者昵称
				
			 */
			JSONArray jsonObjArr = jsonObj.getJSONArray("jhs");
			// Walks the array from the end and inserts each new conversation at index 0. New
			// entries therefore keep the array's order at the head: for [A,B,C] the list becomes
			// [C], then [B,C], then [A,B,C]. Conversations already in the list are refreshed but
			// not moved.
			for( int i=jsonObjArr.length()-1; i >= 0; i-- )
			{
				JSONObject jhJsonOBj = jsonObjArr.getJSONObject(i);
				if( jhJsonOBj.has("id") == false )
				{
					// Returns from the whole method, not just the loop: the remaining lower-index
					// entries are skipped, while every field parsed above stays set.
					return;
				}
				String msgID = jhJsonOBj.getString("id");

				GUMsgsMgr msgsMgr = GUMsgsMgr.getInstance();
				GUMessage msgInfo = msgsMgr.getGUMsg(msgID);
				// The conversation object comes from GUMsgsMgr, so this refresh is seen by every
				// holder of that object, not only this user.
				msgInfo.parseJsonObjectFromUserJsonObject(jhJsonOBj,mUserID);	//传递用户ID修正最新投稿者

				if( mMsgsList.contains(msgInfo) == false )
				{ //把对话存入到用户对话列表中
					mMsgsList.add( 0, msgInfo );  //添加到头部，保持最新的对话在队列的头部
				}
			}
		}
	}
	
	//通过JsonOBject刷新
	public void parseJsonObjectFromMember( JSONObject jsonObj ) throws JSONException
	{
		// Same steps as parseJsonObject for identity, profile, level, photo and the jhs array.
		// Role, relation type, lastime and sect ID are never read here, so those keep their prior
		// values.
		mUserID = jsonObj.getString("id");

		if( jsonObj.has("hip") && jsonObj.has("uhip"))
		{
			jsonObj.put("mhip", jsonObj.getString("hip"));
			jsonObj.put("hip", jsonObj.getString("uhip"));
			jsonObj.put("uhip", null);
		}

		mNickName = jsonObj.getString("name");
		if( mNickName == null || mNickName.length() == 0 )
		{
			mNickName = "游客";
		}

		if( jsonObj.has("discrib") )
		{
			mSign = jsonObj.getString("discrib");
		}

		if( mSign.equals("无")==true )
		{ //服务器的数据库，如果为空，填的总是“无”.
			mSign = "";
		}

		if( jsonObj.has("money") )
		{
			mMoney = jsonObj.getString("money");
		}

		if( jsonObj.has("level") )
		{
			mLevel = jsonObj.getString("level");
			if( mLevel.length() == 0 )
			{
				mLevel = "0";
			}
		}

		if( jsonObj.has("lname") )
		{
			mLevelName = jsonObj.getString("lname");
		}

		if( jsonObj.has("mlname") )
		{
			mSectLevelName = jsonObj.getString("mlname");
		}
		else
		{
			mSectLevelName = "菜鸟";
		}
		if( mSectLevelName.length() == 0 )
		{
			mSectLevelName = "菜鸟";
		}

		if( jsonObj.has("mpl") )
		{ //门派等级
			mSectLevel = jsonObj.getString("mpl");
		}
		else
		{
			mSectLevel = "0";
		}
		if( mSectLevel.length() == 0 )
		{
			mSectLevel = "0";
		}

		if( jsonObj.has("hip") )
		{ //hip需要确保放在discrib字段后面，传过来的格式为: 主图图片ID;用户hip
			mMainPhotoID = jsonObj.getString("hip");
		}
		else
		{
			mMainPhotoID = "0";
		}
		if( mMainPhotoID.length() == 0 )
		{
			mMainPhotoID = "0";
		}
		
		if( jsonObj.has("jhs") )	//对话数组，参考例子:
		{
			/*
			 "jhs":
			    [
			        {
			            "id":"对话的id",
			            "contype":"1",
			            "time":"1429584138000",
			            "jhrlist":"投稿者的id",
			            "jts":
			                [
			                    {
			                        "esdv":"6.0",
			                        "jerelong":"0.0",
			                        "dict":"andr",
			                        "jeicon":"创建者昵称",
			                        "action":"ma",
			                        "jerelat":"0.0",
			                        "osvn":"android 4.4.2",
			                        "id":"...",
			                        "tappid":"19"
			                    }
			                ]
			            "refcvcount":"0",
			            "conuid":"是否认识此人（区分是群主还是投稿者）"
			        }
			    ]
			 */
			JSONArray jsonObjArr = jsonObj.getJSONArray("jhs");
			for( int i=jsonObjArr.length()-1; i >= 0; i-- )
			{
				JSONObject jhJsonOBj = jsonObjArr.getJSONObject(i);
				if( jhJsonOBj.has("id") == false )
				{
					// As in parseJsonObject, an entry without "id" ends the whole method.
					return;
				}
				String msgID = jhJsonOBj.getString("id");

				GUMsgsMgr msgsMgr = GUMsgsMgr.getInstance();
				GUMessage msgInfo = msgsMgr.getGUMsg(msgID);
				msgInfo.parseJsonObjectFromUserJsonObject(jhJsonOBj,mUserID);	//传递用户ID修正最新投稿者

				if( mMsgsList.contains(msgInfo) == false )
				{ //把对话存入到用户对话列表中
					mMsgsList.add( 0, msgInfo );  //添加到头部，保持最新的对话在队列的头部
				}
			}
		}
	}

	//通过消息里的用户字段刷新
	public void parseJsonObjectFromMsg( JSONObject jsonObj ) throws JSONException
	{
		// Fills display fields only and leaves mUserID untouched, so the caller must already hold
		// the right object. Unlike the other parsers, a missing level resets to "0", and the level
		// name comes from "ulname", cleared to "" when absent.
		mNickName = jsonObj.getString("name");
		if( mNickName == null || mNickName.length() == 0 )
		{
			mNickName = "游客";
		}

		if( jsonObj.has("level") )
		{
			mLevel = jsonObj.getString("level");
		}
		else
		{
			mLevel = "0";
		}
		if( mLevel.length() == 0 )
		{
			mLevel = "0";
		}

		if( jsonObj.has("ulname") )
		{
			mLevelName = jsonObj.getString("ulname");
		}
		else
		{
			mLevelName = "";
		}

		if( jsonObj.has("mlname") )
		{
			mSectLevelName = jsonObj.getString("mlname");
		}
		else
		{
			mSectLevelName = "菜鸟";
		}
		if( mSectLevelName.length() == 0 )
		{
			mSectLevelName = "菜鸟";
		}

		if( jsonObj.has("hip") )
		{ //图片ID;用户头像
			mMainPhotoID = jsonObj.getString("hip");
		}
		else
		{
			// There is no empty-string check here, so an empty "hip" stays "" rather than becoming
			// "0".
			mMainPhotoID = "0";
		}
	}

	@Override
	public String getNotificationKey()
	{
		// Example: user ID "42" gives "UserInfo:42_updated"; an object whose ID is still "" gives
		// "UserInfo:_updated".
		return "UserInfo:"+mUserID+"_updated";
	}

	public void setSectID(String sectID)
	{
		mSectID = sectID;
	}

	public String getSectID()
	{
		return mSectID;
	}
}
