// Stand-in for the WeChat SDK's "send a message to WeChat" request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		// 0 = chat, 1 = friend circle.
		public int scene;
	}
}
