// Stand-in for the IM SDK's main-photo module: only its download listener type.
package imsdk.data.mainphoto;

import android.graphics.Bitmap;

public final class IMSDKMainPhoto {
	public interface onDownloadImageListener {
		void onProgress(double progress);

		void onSuccess(String url, Bitmap bitmap);

		void onFailure(int errorCode, String errorMessage);
	}
}
