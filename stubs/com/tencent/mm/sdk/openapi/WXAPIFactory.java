// Stand-in for the WeChat SDK's API factory: talks to the WeChat app (package com.tencent.mm) by Intents.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public final class WXAPIFactory {
	static final String WX_PACKAGE = "com.tencent.mm";

	/**
	 * checkSignature is ignored here, unlike the WeChat SDK, which uses it to verify the installed
	 * WeChat app's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String mAppId = appId;

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean registerApp(String id) {
				mAppId = id;
				return true;
			}

			// Hands the message to the WeChat app: extras appId, transaction, title, description, link, thumbData, scene.
			@Override
			public boolean sendReq(BaseReq req) {
				// Any request other than SendMessageToWX.Req fails this cast, whereas the SDK's
				// sendReq accepts other BaseReq types.
				SendMessageToWX.Req send = (SendMessageToWX.Req) req;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(WX_PACKAGE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", mAppId);
				intent.putExtra("transaction", send.transaction);
				intent.putExtra("title", send.message.title);
				intent.putExtra("description", send.message.description);
				if (send.message.mediaObject instanceof WXWebpageObject) {
					intent.putExtra("link", ((WXWebpageObject) send.message.mediaObject).webpageUrl);
				}
				intent.putExtra("thumbData", send.message.thumbData);
				intent.putExtra("scene", send.scene);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
