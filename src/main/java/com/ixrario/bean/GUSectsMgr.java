/*
 * Caches one GUSectInfo per sect id in a lazily created singleton, so every caller shares and
 * updates the same object. It also holds hot and newest sect lists, which this class only creates.
 */
package com.ixrario.bean;

import java.util.ArrayList;
import java.util.HashMap;

// 门派管理器
public final class GUSectsMgr {
	public ArrayList<GUSectInfo> mHotestSectInfosList;
	public ArrayList<GUSectInfo> mNewestSectInfosList;

	private GUSectsMgr() {
		mHotestSectInfosList = new ArrayList<GUSectInfo>();
		mNewestSectInfosList = new ArrayList<GUSectInfo>();
		mSectsMap = new HashMap<String, GUSectInfo>();
	}

	/**
	 * This never returns null. The first call for an id creates and stores an entry, and later
	 * calls return that same object.
	 */
	public GUSectInfo getSectInfo(String sectID) {
		GUSectInfo si = mSectsMap.get(sectID);
		if (si == null) {
			si = new GUSectInfo();
			si.mSectID = sectID;
			mSectsMap.put(sectID, si);
		}
		return si;
	}

	private HashMap<String, GUSectInfo> mSectsMap;
	private static volatile GUSectsMgr sSingleton;

	public static GUSectsMgr getInstance() {
		if (sSingleton == null) {
			synchronized (GUSectsMgr.class) {
				if (sSingleton == null) {
					sSingleton = new GUSectsMgr();
				}
			}
		}
		return sSingleton;
	}
}
