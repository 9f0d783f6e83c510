/*
 * Click handler for choosing a head image. Choice 1 starts the camera, which writes to a fixed
 * temp file. Choice 2 opens the image picker. Any other choice shows a two-item dialog that leads
 * to the same two actions. Results return to the hosting Activity under request code photo or
 * upload, so the context must be an Activity.
 */
package com.ixrario.ui.view.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.ixrario.ui.a1common.Constant;
import com.ixrario.ui.view.MMAlert;

import java.io.File;

public class UploadHeadClick extends BaseClickEvent {
	public static final int photo = 100;
	public static final int upload = 101;
	public static final int CROP_PICTURE = 102;

	private Context context;

	private int id;

	public UploadHeadClick(Context context, int id) {
		super(context, id);
		this.context = context;
		this.id = id;
	}

	/**
	 * 1拍照、2本地照片、其他弹出选择框
	 */
	@Override
	public void onClick(View paramView) {
		// Creates the temp file and its folder before any branch runs, so the camera always has an
		// existing target.
		ensureFileDir(tempPath);
		if (id == 1) {
			// The camera output lives on external storage, so when no media is mounted only a
			// toast is shown.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(context, "请确认已插入SD卡", Toast.LENGTH_SHORT).show();
			} else {
				try {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT makes the camera app save the full image at tempPath instead of
					// returning a thumbnail.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(tempPath)));
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					((Activity) context).startActivityForResult(intent, photo);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context,
							"请确认你的手机可以拍照",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (id == 2) {
			// ACTION_GET_CONTENT with an image MIME type lets the user pick any openable image.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			((Activity) context).startActivityForResult(intent, upload);
		} else {
			MMAlert.showAlert(context, "", new String[] { "拍照", "从手机相册选择" }, null,
					new MMAlert.OnAlertSelectId() {

						@Override
						public void onClick(int whichButton) {
							// Adding 100 maps dialog index 0 to photo and 1 to upload. Any other
							// index falls to default and does nothing.
							switch (whichButton + 100) {
							case photo: // 拍照
								if (!Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									Toast.makeText(context, "请确认已插入SD卡", Toast.LENGTH_SHORT)
											.show();
								} else {
									try {
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(tempPath)));
										intent.putExtra("outputFormat",
												Bitmap.CompressFormat.JPEG.toString());
										((Activity) context)
												.startActivityForResult(intent,
														photo);
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(context,
												"请确认你的手机可以拍照", Toast.LENGTH_SHORT).show();
									}
								}
								break;
							case upload:// 从手机相册选择
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								((Activity) context).startActivityForResult(
										intent, upload);
								break;
							default:
								break;
							}
						}
					}, null);
		}
	}

	/**
	 * Fixed camera output path, so each capture overwrites the same file.
	 */
	public static final String tempPath = Constant.PHOTO_DIR + "temp.jpg";
	public static final String delTempPath = Constant.PHOTO_DIR
			+ "Photo~camera.jpg";

	/**
	 * Creates dest as an empty file, making parent folders first when needed. It does nothing if
	 * the file exists and swallows every failure, so callers cannot tell whether it succeeded.
	 */
	public static void ensureFileDir(String dest) {
		File destFile = new File(dest);
		if (!destFile.exists()) {
			try {
				File fileDir = new File(destFile.getParent());
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				destFile.createNewFile();
			} catch (Exception e) {

			} catch (Throwable e) {

			}
		}
	}
}
