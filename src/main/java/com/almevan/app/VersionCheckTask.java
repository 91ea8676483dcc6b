/*
 * Does two jobs, chosen by constructor. The String form (mode 0) posts a crash report as JSON to
 * /api/telemetry/crash. The ActionRunnable2 form (mode 1) shows an update-check result on a
 * SettingsActivity. The fields mean different things per mode: in mode 0, changelog carries the
 * device, versionCode the user id and payload the stack. In mode 1, buildNumber is the latest
 * build and versionCode the installed one.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class VersionCheckTask implements Runnable {
	public final int mode;
	public final Object payload;
	public final int buildNumber;
	public final int versionCode;
	public final String versionName;
	public final String changelog;
	public final String message;
	public VersionCheckTask(String versionName, int buildNumber, String changelog, int versionCode, String message, String payload) {
		this.mode = 0;
		this.versionName = versionName;
		this.buildNumber = buildNumber;
		this.changelog = changelog;
		this.message = message;
		this.payload = payload;
		this.versionCode = versionCode;
	}
	public VersionCheckTask(ActionRunnable2 payload, int buildNumber, int versionCode, String versionName, String changelog, String message) {
		this.mode = 1;
		this.payload = payload;
		this.buildNumber = buildNumber;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.changelog = changelog;
		this.message = message;
	}
	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				HttpURLConnection connection = null;
				try {
					JSONObject payload = new JSONObject();
					payload.put("platform", "android");
					payload.put("app_version", versionName);
					payload.put("build", buildNumber);
					payload.put("device", changelog);
					payload.put("os_version", Build.VERSION.RELEASE);
					payload.put("message", message);
					payload.put("stack", this.payload);
					// A user id of 0 or less is sent as JSON null rather than as a number.
					payload.put("user_id", versionCode > 0 ? (Object) Integer.valueOf(versionCode) : JSONObject.NULL);
					payload.put("occurred_at", Analytics.currentTimestamp());
					// The body is encoded as UTF-8 to match the charset declared in the
					// Content-Type header.
					byte[] body = payload.toString().getBytes("UTF-8");
					URL url = new URL(ApiClient.baseUrl + "/api/telemetry/crash");
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					// The 1800 ms connect and read timeouts limit how long the calling thread
					// blocks.
					connection.setConnectTimeout(1800);
					connection.setReadTimeout(1800);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream stream = connection.getOutputStream();
					stream.write(body);
					stream.flush();
					stream.close();
					// Asking for the response code completes the exchange; its value is ignored.
					connection.getResponseCode();
				} catch (Throwable ignored) {
					if (connection != null) {
						connection.disconnect();
					}
					return;
				}
				connection.disconnect();
				return;
			}
			default: {
				SettingsActivity activity = ((ActionRunnable2) this.payload).activity;
				int latestBuild = this.buildNumber;
				// A latest or local build of 0 or less counts as a failed check and ends in the
				// failure toast below.
				if (latestBuild > 0 && this.versionCode > 0) {
					TextView updateValue = activity.updateValue;
					if (updateValue != null) {
						// Example: latest 42 with local 40 marks an update. Latest 40 with local
						// 40, or any lower latest, gives the up-to-date label and toast, so a
						// lower server build never prompts.
						updateValue.setText(latestBuild <= this.versionCode ? "\u5df2\u662f\u6700\u65b0" : "\u6709\u65b0\u7248\u672c");
					}
					if (latestBuild <= this.versionCode) {
						UiHelper.showToast(activity, "\u5df2\u662f\u6700\u65b0\u7248\u672c\uff08\u5f53\u524d\u7248\u672c " + this.versionCode + "\uff09");
						return;
					}
					// An empty changelog is replaced by a default line. The positive button hands
					// this task to DialogClickListener mode 6.
					new AlertDialog.Builder(activity).setTitle("\u53d1\u73b0\u65b0\u7248\u672c " + this.versionName).setMessage((this.changelog.length() == 0 ? "\u5efa\u8bae\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c\u3002" : this.changelog) + "\n\n\u5f53\u524d\u7248\u672c\uff1a\u6784\u5efa " + this.versionCode + "\n\u6700\u65b0\u7248\u672c\uff1a\u6784\u5efa " + latestBuild + "\n\n\uff08\u4ec5\u5f53\u7ebf\u4e0a\u7248\u672c\u9ad8\u4e8e\u672c\u5730\u7248\u672c\u65f6\u624d\u4f1a\u63d0\u793a\uff0c\u4e0d\u4f1a\u964d\u7ea7\u8986\u76d6\uff09").setNegativeButton("\u7a0d\u540e", null).setPositiveButton("\u53bb\u4e0b\u8f7d", new DialogClickListener(6, this)).show();
					return;
				}
				UiHelper.showToast(activity, "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
				return;
			}
		}
	}
}
