/*
 * Holds a view and url captured at construction and, when run, passes them with the info's loader
 * and photo request to PhotoLoader.loadIntoView.
 */
package imsdk.photo.load;

import android.widget.ImageView;

/**
 * 在主线程中把图片加载到指定的ImageView上。
 */
final class ImageLoadTask implements Runnable {
	private ImageLoadInfo request;
	private final ImageView imageView;
	private final String url;

	ImageLoadTask(ImageLoadInfo info, ImageView view, String imageUrl) {
		request = info;
		imageView = view;
		url = imageUrl;
	}

	@Override
	public final void run() {
		PhotoLoader.loadIntoView(request.loader, imageView, request.photoRequest, url);
	}
}
