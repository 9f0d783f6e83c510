// Stand-in for the IM SDK's photo loader: ImageLoadTask loads a URL into an ImageView, answered through DownloadImageListener.
package imsdk.photo.load;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import imsdk.data.IMCloud;

public final class PhotoLoader {
	static final class PhotoRequest {
		PhotoLoader loader;
		ImageView imageView;
		String url;
	}

	final Map<String, PhotoRequest> pendingRequests = new HashMap<String, PhotoRequest>();

	static void loadIntoView(PhotoLoader loader, ImageView imageView, PhotoRequest request, final String url) {
		loader.pendingRequests.put(url + "_" + imageView.hashCode(), request);
		final DownloadImageListener listener = new DownloadImageListener(request);
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
				}
				final Bitmap result = bitmap;
				IMCloud.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onSuccess(url, result);
						} else {
							listener.onFailure(-1, "download failed: " + url);
						}
					}
				});
			}
		}.start();
	}

	void showBitmap(ImageView imageView, Bitmap bitmap, String url) {
		imageView.setImageBitmap(bitmap);
	}
}
