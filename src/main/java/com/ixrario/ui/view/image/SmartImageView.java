/*
 * Downloads a picture on a pool of background threads shared by all instances and hands the bitmap
 * back to the main thread through one Handler. forceSetImageUrl records the wanted URL in mUrl,
 * and setImageResource and setImageDrawable clear it. Clearing it is how a newer image cancels a
 * pending download. Drawing clips to a rounded rectangle whenever a radius is in effect.
 */
package com.ixrario.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixrario.ui.activity.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An ImageView that downloads its picture. Relative URLs are resolved against
 * BaseActivity.sServerPrefix. A download only lands if the view still wants that URL, so a recycled
 * row that was given a resource or another URL meanwhile keeps its newer image.
 */
public class SmartImageView extends ImageView {
	/**
	 * Shared by every instance, so at most three downloads run at once. The threads are daemons,
	 * so they do not keep the process alive.
	 */
	private static final ExecutorService sLoader = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "SmartImageView");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/** Rounds the corners by an eighth of the shorter side; wins over setRoundness. */
	public boolean mRoundCorner;
	private float mRoundness;
	private String mUrl;
	private final Path mClipPath = new Path();

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Corner radius in pixels; 0 (the default) draws square corners. */
	public void setRoundness(float roundness) {
		mRoundness = roundness;
		invalidate();
	}

	/** Skips a URL the view already shows or is loading. */
	public void setImageUrl(String url) {
		// url must not be null. A failed download leaves mUrl set, so only forceSetImageUrl
		// retries the same URL.
		if (!url.equals(mUrl)) {
			forceSetImageUrl(url);
		}
	}

	public void forceSetImageUrl(final String url) {
		mUrl = url;
		// Anything not starting with http (which also covers https) gets the server prefix:
		// "a.png" loads sServerPrefix + "a.png". mUrl keeps the unprefixed form, and the check
		// below compares against that.
		final SmartImage image = new WebImage(url.startsWith("http") ? url : BaseActivity.sServerPrefix + url);
		final Context context = getContext();
		sLoader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = image.getBitmap(context);
				if (bitmap == null) {
					return;
				}
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mUrl)) {
							// Calls super directly because the override clears mUrl. Going through
							// the override would forget the URL, and a later setImageUrl with the
							// same URL would download it again.
							SmartImageView.super.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
						}
					}
				});
			}
		});
	}

	@Override
	public void setImageResource(int resId) {
		mUrl = null;
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		mUrl = null;
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 200 by 120 view with mRoundCorner gets a radius of 15 px. The clip is set before
		// super.onDraw so the image is drawn inside it.
		float radius = mRoundCorner ? Math.min(getWidth(), getHeight()) / 8f : mRoundness;
		if (radius > 0) {
			mClipPath.reset();
			mClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
			canvas.clipPath(mClipPath);
		}
		super.onDraw(canvas);
	}

	private static final class WebImage implements SmartImage {
		private final String mUrl;

		WebImage(String url) {
			mUrl = url;
		}

		@Override
		public Bitmap getBitmap(Context context) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
				try (InputStream in = connection.getInputStream()) {
					return BitmapFactory.decodeStream(in);
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				// A network failure yields null, as does a stream that decodeStream cannot read;
				// either way the view keeps its current image.
				return null;
			}
		}
	}
}
