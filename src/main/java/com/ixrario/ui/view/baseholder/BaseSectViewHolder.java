/*
 * Stores the current and previous section info in public fields, then binds the pair through
 * setData for observation and redraws.
 */
package com.ixrario.ui.view.baseholder;

import com.ixrario.bean.GUSectInfo;

public abstract class BaseSectViewHolder extends BaseDataViewHolder {

    public GUSectInfo mSectInfo;
    public GUSectInfo mLastSectInfo;

    public void setUserInfo(GUSectInfo sectInfo, GUSectInfo lastSectInfo) {
        mSectInfo = sectInfo;
        mLastSectInfo = lastSectInfo;
        setData(sectInfo, lastSectInfo);
    }
}
