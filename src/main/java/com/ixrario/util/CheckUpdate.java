/*
 * Checks for a newer build by posting the current user ID to a fixed update URL off the UI thread,
 * then reacts on the UI thread. doInBackground calls checkUpdate, whose body, or null on a non-200
 * status or an error, is handed to onPostExecute. One fixed reply string means the app is current.
 * Anything else is parsed as JSON with path, title and con keys, and shown in a dialog whose
 * download button passes the path to DownLoad. The fields are filled in onPostExecute so the click
 * listeners can read the dialog and the path later.
 */
package com.ixrario.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dtlib.model.b.log.DTLog;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.download.DownLoad;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate extends AsyncTask<String, String, String> {
	private Context context;
	private TextView titleTextView, conTextView;
	private Button downButton, cancelButton;
	private String pathString, titleString, conString;
	private View view;
	private AlertDialog dialog;
	/**
	 * When true, the up-to-date and bad-data cases show toasts; the update dialog shows either
	 * way.
	 */
	private Boolean showToast;

	public CheckUpdate(Context context, Boolean showToast) {
		this.context = context;
		this.showToast = showToast;
	}

	/**
	 * Returns the body only for HTTP 200; any other status or any exception leaves null. The form
	 * entity comes from an empty list, so the uid in the query string is the only input. The
	 * connection manager is shut down in finally so each call releases its connections.
	 */
	protected String checkUpdate() {
		String responseString = null;

		String destUrl = "http://update.example/mobile/update/update.php?uid="
				+ GUMyUserInfo.getInstance().mUserID;
		HttpPost httpRequest = new HttpPost(destUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				responseString = EntityUtils.toString(httpEntity);
			}
		} catch (Exception e) {
			DTLog.sign(e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return responseString;
	}

	@Override
	protected String doInBackground(String... args) {
		return checkUpdate();
	}

	@Override
	protected void onPostExecute(String responseString) {
		// A null or empty result means the check failed or returned nothing, and nothing is shown.
		if (responseString != null && responseString.length() > 0) {
			if (responseString.equals("the versoin is new")) {
				if (showToast) {
					Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					// Any existing file at this path is deleted before the new download is
					// offered.
					File f = new File(Environment.getExternalStorageDirectory() + "/download/gpzs.apk");
				    if (f.exists())
				    {
				      f.delete();
				    }

					JSONObject jsonObject = new JSONObject(responseString);
					pathString = jsonObject.getString("path");
					titleString = jsonObject.getString("title");
					conString = jsonObject.getString("con");
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.checkupdate, null);
					titleTextView = (TextView) view
							.findViewById(R.id.checkupdate_title);
					conTextView = (TextView) view
							.findViewById(R.id.checkupdate_con);
					downButton = (Button) view.findViewById(R.id.checkupdate_down);
					cancelButton = (Button) view
							.findViewById(R.id.checkupdate_cancel);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					dialog = builder.create();
					titleTextView.setText(titleString);
					conTextView.setText(conString);
					downButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
							// The dialog is dismissed first, then DownLoad starts with the path
							// taken from the reply.
							new DownLoad(context, pathString).execute("");
						}
					});
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					// The custom layout is set after show(), because the dialog installs its own
					// content when first shown and would replace a view set earlier.
					dialog.show();
					dialog.setContentView(view);
				} catch (JSONException e) {
					e.printStackTrace();
					if (showToast) {
						Toast.makeText(context, "数据错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		super.onPostExecute(responseString);
	}

	/**
	 * Returns the installed versionCode as a decimal string, or an empty string if the package
	 * lookup throws.
	 */
	protected String getAppVersionCode() {
		String versionCode = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode + "";
			Log.v("versionCode", versionCode + "");
			if (versionCode != null && versionCode.length() > 0) {
				return versionCode;
			}
		} catch (Exception e) {
		}
		return versionCode;
	}
}
