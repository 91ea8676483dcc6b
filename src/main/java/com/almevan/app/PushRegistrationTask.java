/*
 * Runnable with two jobs picked by mode. Mode 0 posts this device's push token to the server,
 * swallowing any failure. Any other mode shows a non-cancelable integrity-failure alert, using the
 * token string as its message, with buttons to download or exit.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import org.json.JSONObject;

public final class PushRegistrationTask implements Runnable {

  public final int mode;
  public final Context context;
  /**
   * Holds the push token in mode 0 and the alert message text in other modes.
   */
  public final String token;

  public PushRegistrationTask(Context context, String token, int mode) {
    this.mode = mode;
    this.context = context;
    this.token = token;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        Context context = this.context;
        try {
          JSONObject payload = new JSONObject();
          // The payload carries device id, platform, push vendor, token and a fixed app version
          // number.
          payload.put("device_id", AppUtil.getDeviceId(context));
          payload.put("platform", "android");
          payload.put("vendor", "jpush");
          payload.put("token", this.token);
          payload.put("app_version", String.valueOf(1510));
          // Any throwable from building or sending the request is ignored, so registration failure
          // leaves no trace.
          ApiClient.getInstance(context).post("/api/push/register", payload);
        } catch (Throwable ignored) {
        }
        break;
      }
      default: {
        try {
          // setCancelable(false) means back or outside taps do not close the alert; only its
          // buttons act.
          Dialog dialog = new AlertDialog.Builder(this.context)
              .setTitle("应用完整性校验失败")
              .setMessage(this.token)
              .setCancelable(false)
              .setPositiveButton("去官网下载", new DialogClickListener(5, this))
              .setNegativeButton("退出", new ExitClickListener())
              .create();
          // Shown as a system overlay window so it appears above any screen.
          int type = Build.VERSION.SDK_INT >= 26
              ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
              : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
          // The window type must be set before show(). If the overlay window cannot be added, the
          // throwable is swallowed and nothing appears.
          dialog.getWindow().setType(type);
          dialog.show();
        } catch (Throwable ignored) {
        }
        break;
      }
    }
  }
}
