/*
 * Stores the current and previous user info in public fields, then passes them to setData, which
 * observes the current one.
 */
package com.ixrario.ui.view.baseholder;

import com.ixrario.bean.GUUserInfo;

public abstract class BaseUserViewHolder extends BaseDataViewHolder {
    public GUUserInfo mUserInfo;
    public GUUserInfo mLastUserInfo;
    
    public void setUserInfo(GUUserInfo userInfo,GUUserInfo lastUserInfo) {
        mUserInfo = userInfo;
        mLastUserInfo = lastUserInfo;
        setData(userInfo, lastUserInfo);
    }
}
