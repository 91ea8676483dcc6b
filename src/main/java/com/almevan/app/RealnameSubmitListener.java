/*
 * Click handler for RealnameActivity. Modes 0 and 1 close the screen, and any other mode validates
 * the ID-card form and submits it on a background thread.
 */
package com.almevan.app;

import android.view.View;

public final class RealnameSubmitListener implements View.OnClickListener {

  public final int mode;
  public final RealnameActivity activity;

  public RealnameSubmitListener(RealnameActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0: {
        activity.finish();
        break;
      }
      case 1: {
        activity.finish();
        break;
      }
      default: {
        RealnameActivity realnameActivity = activity;
        // Submitting requires a saved login token; without one, only a toast appears.
        if (AppUtil.getToken(realnameActivity) == null) {
          AppUtil.showToast(realnameActivity, "请先登录");
        } else {
          // A missing input view counts as empty text, which then fails the length check.
          String name = realnameActivity.nameInput == null
              ? ""
              : realnameActivity.nameInput.getText().toString().trim();
          String idNumber = realnameActivity.idInput == null
              ? ""
              : realnameActivity.idInput.getText().toString().trim();
          if (name.length() < 2) {
            AppUtil.showToast(realnameActivity, "还没识别到姓名，请重新上传身份证人像面");
          } else if (!idNumber.matches("^\\d{17}[\\dXx]$")) {
            AppUtil.showToast(realnameActivity, "还没识别到身份证号，请重新上传身份证人像面");
          } else if (realnameActivity.remark.length() == 0
              || realnameActivity.extraInfo.length() == 0) {
            AppUtil.showToast(realnameActivity, "请上传身份证正反面照片");
          } else {
            // The trimmed name and ID go to BackgroundTask with mode 22, which runs off the UI
            // thread.
            new Thread(new BackgroundTask((Object) realnameActivity, (Object) name, (Object) idNumber, 22)).start();
          }
        }
        break;
      }
    }
  }
}
