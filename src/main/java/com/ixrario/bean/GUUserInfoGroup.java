package com.ixrario.bean;

public abstract class GUUserInfoGroup extends GUDataGroup
{
	public void addUserInfo( GUUserInfo member )
	{
		mDatasList.add( member );
	}
	
	public void insertUserInfo( int index, GUUserInfo msg )
	{
		mDatasList.add( index, msg );
	}
	
	public GUUserInfo getUserInfo( int index )
	{
		return (GUUserInfo)mDatasList.get(index);
	}

	public GUUserInfo get( int index )
	{
		return (GUUserInfo)mDatasList.get(index);
	}
}
