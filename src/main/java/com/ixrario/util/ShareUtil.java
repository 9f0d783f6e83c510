/*
 * Shares a web link to WeChat through one lazily created IWXAPI, either to a chat or to the friend
 * circle; the two send methods differ only in req.scene. getInstance keeps the first Context it is
 * given and builds the API with it, and later calls reuse both. Each send builds a WXMediaMessage
 * with the link, title and text, attaches a JPEG thumbnail made from the image URL or from the
 * launcher icon, and passes the request to the WeChat app. When WeChat is not installed, a toast
 * is shown instead.
 */
package com.ixrario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.ixrario.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class ShareUtil {

    private Context context;
    private static ShareUtil instance = null;
    private IWXAPI weixin;

    private ShareUtil() {

    }

    public static ShareUtil getInstance(Context context) {
        // Created on the first call and then reused; later Context arguments are ignored.
        if (instance == null) {
            instance = new ShareUtil();
            // This first Context is kept for the singleton's lifetime and used for resources and
            // toasts.
            instance.context = context;
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            instance.weixin = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
        }
        return instance;
    }

    /**
     * 发送信息到好友
     */
    public void sendToWeixin(String imageUrl, String title, String content, String link, int contentId) {
        // registerApp runs on every send, before the request is built.
        if (weixin.isWXAppInstalled()) {
            // 将该app注册到微信
            weixin.registerApp("YOUR_WEIXIN_APP_ID");

            WXWebpageObject webpageObject = new WXWebpageObject(link);

            WXTextObject textObj = new WXTextObject();
            textObj.text = content;

            WXMediaMessage msg = new WXMediaMessage(); // 创建一个WXMediaMessage对象，该对象用来携带多媒体数据。

            msg.mediaObject = webpageObject; // 设置该对象的媒体对象数据为之前创建的网页对象

            msg.title = title;
            msg.description = content;

            WXImageObject imgObj = new WXImageObject();
            imgObj.imageUrl = imageUrl; // 设置图片的URL地址

            // 设置缩略图
            if (imageUrl.equals("")) {
                msg.thumbData = bmpToByteArray(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher), true);
            } else {
                // loadImageSync blocks the calling thread until the image loads or fails; a null
                // result falls back to the launcher icon.
                Bitmap bmp = ImageLoader.getInstance().loadImageSync(imageUrl);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                }
                // needRecycle is false here: createScaledBitmap can return the source bitmap
                // itself when it is already 100x100, and the loaded bitmap may be held by
                // ImageLoader's cache.
                msg.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(bmp, 100, 100, true), false);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction string that tags this
            // request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Scene 0 is the chat target; sendToFriendCircle uses 1 and is otherwise the same.
            req.scene = 0;
            weixin.sendReq(req); //发送到weixin客户端
        } else {
            Toast.makeText(context, "您尚未安装微信", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 发送到朋友圈
     */
    public void sendToFriendCircle(String imageUrl, String title, String content, String link, int contentId) {
        // Same flow as sendToWeixin, except that req.scene is 1.
        if (weixin.isWXAppInstalled()) {
            // 将该app注册到微信
            weixin.registerApp("YOUR_WEIXIN_APP_ID");

            WXWebpageObject webpageObject = new WXWebpageObject(link);

            WXTextObject textObj = new WXTextObject();
            textObj.text = content;

            WXMediaMessage msg = new WXMediaMessage(); // 创建一个WXMediaMessage对象，该对象用来携带多媒体数据。

            msg.mediaObject = webpageObject; // 设置该对象的媒体对象数据为之前创建的网页对象

            msg.title = title;
            msg.description = content;

            WXImageObject imgObj = new WXImageObject();
            imgObj.imageUrl = imageUrl; // 设置图片的URL地址

            // 设置缩略图
            if (imageUrl.equals("")) {
                msg.thumbData = bmpToByteArray(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher), true);
            } else {
                Bitmap bmp = ImageLoader.getInstance().loadImageSync(imageUrl);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                }
                msg.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(bmp, 100, 100, true), false);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = 1;
            weixin.sendReq(req); //发送到weixin客户端
        } else {
            Toast.makeText(context, "您尚未安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bitmap to Byte[]
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        // Encodes as JPEG at quality 100, so any alpha channel is dropped. When needRecycle is
        // true the bitmap is recycled after compression, and the caller must not use it
        // afterwards. Closing a ByteArrayOutputStream has no effect, so the catch only satisfies
        // the checked signature.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
