/*
 * Typed access to the inherited mDatasList for user entries; get and getUserInfo cast, so any
 * non-GUUserInfo entry throws ClassCastException.
 */
package com.ixrario.bean;

public abstract class GUUserInfoGroup extends GUDataGroup
{
	public void addUserInfo( GUUserInfo member )
	{
		mDatasList.add( member );
	}
	
	public void insertUserInfo( int index, GUUserInfo userInfo )
	{
		mDatasList.add( index, userInfo );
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
