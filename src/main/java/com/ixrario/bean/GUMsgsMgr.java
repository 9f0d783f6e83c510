/*
 * Hands out one GUMessage per message ID and creates an empty one with only the ID set on first
 * request; no code here removes entries.
 */
package com.ixrario.bean;

import java.util.HashMap;

// 江湖消息管理器
public final class GUMsgsMgr {
	private HashMap<String, GUMessage> mMsgsMap = new HashMap<String, GUMessage>();

	// 按 ID 取消息，不存在时新建，同一 ID 总是同一个对象
	public GUMessage getGUMsg(String msgID) {
		GUMessage msg = mMsgsMap.get(msgID);
		if (msg == null) {
			msg = new GUMessage();
			msg.mMsgID = msgID;
			mMsgsMap.put(msgID, msg);
		}
		return msg;
	}

	private static volatile GUMsgsMgr sSingleton;

	private GUMsgsMgr() {
	}

	public static GUMsgsMgr getInstance() {
		if (sSingleton == null) {
			synchronized (GUMsgsMgr.class) {
				if (sSingleton == null) {
					sSingleton = new GUMsgsMgr();
				}
			}
		}
		return sSingleton;
	}
}
