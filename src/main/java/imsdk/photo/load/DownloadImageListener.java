package imsdk.photo.load;

import android.graphics.Bitmap;
import android.util.Log;

import imsdk.data.mainphoto.IMSDKMainPhoto;

/**
 * Receives the result of one photo download for a single request. On success, it passes the bitmap
 * and url to the request's loader to show in the target view. On failure, it logs the error. In
 * both cases it drops the pending entry keyed by the url, an underscore and the view's hash code.
 * Progress is ignored.
 */
final class DownloadImageListener implements IMSDKMainPhoto.onDownloadImageListener {
	private PhotoLoader.PhotoRequest request;
	
	DownloadImageListener(PhotoLoader.PhotoRequest photoRequest) {
		request = photoRequest;
	}
	
	@Override
	public final void onProgress(double progress) {
		
	}

	@Override
	public final void onSuccess(String url, Bitmap bitmap) {
		request.loader.showBitmap(request.imageView, bitmap,url);
		request.loader.pendingRequests.remove(request.url + "_" + request.imageView.hashCode());
	}

	@Override
	public final void onFailure(int errorCode, String errorMessage) {
		Log.e("imsdk", "====下载图片失败,errorCode="+errorCode + " errorMsg="+errorMessage);
		request.loader.pendingRequests.remove(request.url + "_" + request.imageView.hashCode());
		
	}

}
