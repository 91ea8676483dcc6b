/*
 * Handles the password page's buttons by action. 0 sends a verification code to the phone number
 * in the stored user JSON, 1 validates the new password form and saves it on a background thread,
 * and any other value closes the page. The network work runs in UiTask 22 and BackgroundTask 13.
 */
package com.almevan.app;

import android.view.View;

import org.json.JSONObject;

/** 修改密码页的点击处理 */
public final class PasswordClickListener implements View.OnClickListener {

    public final int action;
    public final PasswordActivity activity;

    public PasswordClickListener(PasswordActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            case 0: {
                String phone = "";
                try {
                    phone = new JSONObject(AppUtil.getUserJson(activity)).optString("phone", "");
                } catch (Exception ignored) {
                }
                // A missing or unreadable user record gives an empty phone, so no request is sent
                // and the status line asks the user to refresh.
                if (phone.length() == 0) {
                    activity.statusView.setText("没读到手机号，返回到设置页刷新后再试");
                    return;
                }
                // The button is disabled and relabelled before the thread starts, so further taps
                // cannot start another send from this button.
                activity.sendCodeButton.setEnabled(false);
                activity.sendCodeButton.setText("发送中…");
                new Thread(new UiTask(activity, phone, 22)).start();
                return;
            }
            case 1: {
                // The password and confirmation are compared untrimmed, so surrounding spaces
                // count; only the code is trimmed.
                String password = activity.newPasswordInput.getText() == null ? "" : activity.newPasswordInput.getText().toString();
                String confirm = activity.confirmPasswordInput.getText() == null ? "" : activity.confirmPasswordInput.getText().toString();
                String code = activity.codeInput.getText() == null ? "" : activity.codeInput.getText().toString().trim();
                // The checks run in order and stop at the first failure: length from 6 to 64, then
                // the match, then a code of at least 4 characters. A 5-character password
                // therefore reports the length error even if the confirmation differs.
                if (password.length() < 6) {
                    activity.showMessage("密码至少 6 位");
                    return;
                }
                if (password.length() > 64) {
                    activity.showMessage("密码最长 64 位");
                    return;
                }
                if (!password.equals(confirm)) {
                    activity.showMessage("两次输入的密码不一致");
                    return;
                }
                if (code.length() < 4) {
                    activity.showMessage("请输入验证码");
                    return;
                }
                // verifying is set on the UI thread before the thread starts, and a tap while it
                // is true is ignored without a message.
                if (activity.verifying) return;
                activity.verifying = true;
                activity.saveButton.setText("保存中…");
                new Thread(new BackgroundTask((Object) activity, (Object) password, (Object) code, 13)).start();
                return;
            }
            default:
                activity.finish();
                break;
        }
    }
}
