/*
 * Binds a holder to a data object and its predecessor, calling the subclass's updateUI at once and
 * again on each notification posted under the data's key.
 */
package com.ixrario.ui.view.baseholder;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.bean.GUData;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseDataViewHolder implements Observer {

    private GUData mData;
    private GUData mLastData;

    @Override
    public void update(Observable observable, Object data) {
        updateUI();
    }

    public void setData(GUData data, GUData lastData) {
        // Compares references only, so setting the same pair again does nothing and does not
        // register twice.
        if (mData != data || mLastData != lastData) {
            if (mData != null) {
                DTNotificationCenter.getInstance().removeObserver(
                        mData.getNotificationKey(), this);
            }
            mData = data;
            mLastData = lastData;
            // With null data the holder stays unregistered and the UI is not redrawn.
            if (mData != null) {
                updateUI();
                DTNotificationCenter.getInstance().addObserver(
                        mData.getNotificationKey(), this);
            }
        }
    }

    public abstract void updateUI();

}
