/*
 * Downloads an update package on an AsyncTask worker and mirrors its progress in a status-bar
 * notification with id 100. The constructor picks the save folder and builds the notification.
 * doInBackground sizes the file, shows the notification with an install intent and runs
 * FileDownloader, whose listener feeds publishProgress. onProgressUpdate then redraws the bar on
 * the UI thread, and onPostExecute removes the notification on failure.
 */
package com.ixrario.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixrario.R;

import java.io.File;

public class DownLoad extends AsyncTask<String,Integer,String>{

	private String path;
	private FileDownloader loader;
	private File saveDir;
	private NotificationManager notificationManager;
	private Notification notification;
	private Context context;
	private int total;

	public DownLoad(Context context,String path){
		this.path = path;
		// Without mounted storage saveDir stays null. doInBackground then returns null at once, so
		// neither a notification nor a failure toast appears.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			saveDir = new File(Environment.getExternalStorageDirectory()+"/download");
		}else {
			Toast.makeText(context, "没有发现SD卡", Toast.LENGTH_SHORT).show();
		}
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher, "正在更新", System.currentTimeMillis());

		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification);

	}
	@Override
	protected String doInBackground(String... arg0) {
		if (saveDir == null) {
			return null;
		}

		loader = new FileDownloader(context.getApplicationContext(), path, saveDir,
				3);
		// 每个应用程序应该只能有一个 FileDownloader,否则会出现线程安全问题 这里就不写了


		total = loader.getFileSize();
		notification.contentView.setProgressBar(R.id.notification_progressBar,total,0,false);
		notification.contentView.setTextViewText(R.id.notification_con, "0%");
		// Auto-cancel removes the notification when it is tapped; the tap opens gpzs.apk in
		// saveDir with the package-archive type.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent("android.intent.action.VIEW");
		String filePath = saveDir+"/gpzs.apk";
		intent.setDataAndType(Uri.parse("file://"+filePath), "application/vnd.android.package-archive");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = contentIntent;
		notificationManager.notify(100, notification);
		try {
			loader.download(new DownloadProgressListener() {
				@Override
				public void onDownloadSize(int size) {
					publishProgress(size);
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
			// The error text makes onPostExecute cancel the notification and show a toast; null
			// means success or no storage.
			return e.toString();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String error) {
		if (error != null) {
			notificationManager.cancel(100);
			Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		
		notification.contentView.setProgressBar(R.id.notification_progressBar,total,values[0],false);
		// 100L keeps the multiply in long: size 500 of total 2000 gives 50000/2000, shown as
		// "25%".
		notification.contentView.setTextViewText(R.id.notification_con, values[0]*100L/total+"%");

		// Only an exact match with total switches the text to the install prompt.
		if (values[0] == total) {
		notification.contentView.setTextViewText(R.id.notification_con, "100%  点击安装");
		}
		notificationManager.notify(100, notification);

		super.onProgressUpdate(values);
	}

}
