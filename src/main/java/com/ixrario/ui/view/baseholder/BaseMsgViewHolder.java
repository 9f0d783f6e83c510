/*
 * Keeps the current and previous message in public fields, then binds them through setData.
 */
package com.ixrario.ui.view.baseholder;

import com.ixrario.bean.GUMessage;

public abstract class BaseMsgViewHolder extends BaseDataViewHolder {
    public GUMessage mMsg;
    public GUMessage mLastMsg;

    public void setMsg(GUMessage msg, GUMessage lastMsg) {
        mMsg = msg;
        mLastMsg = lastMsg;
        setData(msg, lastMsg);
    }

}
