/*
 * Process-wide cache that maps each user ID to one shared GUUserInfo, so every lookup of an ID
 * returns the same object.
 */
package com.ixrario.bean;

import java.util.HashMap;

//全局用户信息管理器
public final class GUUsersMgr
{
	//用户ID列表
	private HashMap<String, GUUserInfo>	mMapUsers = new HashMap<String, GUUserInfo>();
	
	/**
	 * On a miss it creates and stores an empty record with only mUserID set, so it never returns
	 * null.
	 */
	public GUUserInfo getUserInfo( String userID ){
		GUUserInfo userInfo = mMapUsers.get( userID );
		if( userInfo == null ){
			userInfo = new GUUserInfo();
			userInfo.mUserID = userID;
			mMapUsers.put( userID, userInfo );
		}
		return userInfo;
	}

	/**
	 * Replaces any existing entry; the key is not checked against userInfo.mUserID.
	 */
	public void addGUUserInfo( String userID, GUUserInfo userInfo ){
		mMapUsers.put( userID, userInfo );
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//管理器是单例
	private static volatile GUUsersMgr sSingleton = null;
	
	private GUUsersMgr()
	{
		
	}
	
	public static GUUsersMgr getInstance()
	{
		// The volatile field plus the second check inside the lock let only one instance be
		// created.
		if( sSingleton == null )
		{
			synchronized( GUUsersMgr.class )
			{
				if( sSingleton == null )
				{
					sSingleton = new GUUsersMgr();
				}
			}
		}
		return sSingleton;
	}	
}
