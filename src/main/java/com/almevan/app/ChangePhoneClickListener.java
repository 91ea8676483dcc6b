/*
 * Handles clicks on the change-phone screen, choosing the action by the function code fixed at
 * construction: 0 requests a verification code for the new number, 1 submits the new number with
 * its code, and any other value closes the activity. Both network paths validate input first, set
 * a busy flag on the activity, hide the error view and then start a new thread.
 */
package com.almevan.app;

import android.view.View;

/** 更换手机号点击监听器。 */
public final class ChangePhoneClickListener implements View.OnClickListener {
    public final int function;
    public final ChangePhoneActivity activity;

    public ChangePhoneClickListener(ChangePhoneActivity activity, int function) {
        this.function = function;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (function) {
            case 0:
            String phone = ChangePhoneActivity.inputText(activity.newPhoneInput);
            if (activity.isSendingCode) return;
            // The pattern needs exactly 11 digits starting with 1, so a 10-digit value or one with
            // a letter shows the error and leaves isSendingCode false.
            if (!phone.matches("^1\\d{10}$")) {
                activity.showError("请输入正确的 11 位新手机号");
                return;
            }
            // The flag is set before the thread starts, so a second tap during the request returns
            // early at the check above.
            activity.isSendingCode = true;
            activity.errorView.setVisibility(View.GONE);
            new Thread(new UiTask2(activity, phone, 24)).start();
            break;
            case 1:
                if (activity.isSubmitting) return;
                String newPhone = ChangePhoneActivity.inputText(activity.newPhoneInput);
                String code = ChangePhoneActivity.inputText(activity.codeInput);
                if (!newPhone.matches("^1\\d{10}$")) {
                    activity.showError("请输入正确的 11 位新手机号");
                } else if (code.length() != 6) {
                    activity.showError("请填写新手机号的 6 位验证码");
                } else {
                    activity.isSubmitting = true;
                    activity.errorView.setVisibility(View.GONE);
                    activity.submitButton.setAlpha(0.6f);
                    new Thread(new BackgroundTask(activity, newPhone, (Object) code, 0)).start();
                }
                break;
            default:
                activity.finish();
                break;
        }
    }
}
