/*
 * Fills MainActivity's pinned banner with a title and makes it clickable, intended to be posted to
 * the UI thread.
 */
package com.almevan.app;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainBannerUpdateTask implements Runnable {

  public final MainActivity activity;
  public final JSONObject data;
  public final String title;
  public final String label;
  public final String hint;
  public final String status;

  public MainBannerUpdateTask(MainActivity activity, String title, JSONObject data, String label, String hint, String status) {
    this.activity = activity;
    this.title = title;
    this.data = data;
    this.label = label;
    this.hint = hint;
    this.status = status;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = activity;
    String str = title;
    JSONObject jsonObject = data;
    // Skips everything when the activity is finishing or the banner views are not set up, which is
    // judged by pinTitle alone.
    if (!mainActivity.isFinishing() && mainActivity.pinTitle != null) {
      // pinLabel is optional and is only updated when present.
      TextView pinLabel = mainActivity.pinLabel;
      if (pinLabel != null) {
        pinLabel.setText("首页置顶");
        mainActivity.pinLabel.setVisibility(View.VISIBLE);
      }
      mainActivity.pinTitle.setText(str);
      // The meta line is cleared and hidden, so earlier text cannot linger.
      mainActivity.pinMeta.setText("");
      mainActivity.pinMeta.setVisibility(View.GONE);
      mainActivity.pinBanner.setVisibility(View.VISIBLE);
      // optJSONObject gives null when "market" is absent or not an object, and the click listener
      // receives that null.
      JSONObject market = jsonObject.optJSONObject("market");
      mainActivity.pinBanner.setOnClickListener(new MultiActionClickListener2(this, market, 12));
    }
  }
}
