/*
 * Routes the merchant application screen's button taps by action code. 0 closes the screen, 1
 * reloads the auth status, and 2 validates the form and submits it on a new thread. Any other code
 * opens a system image chooser for proof photos.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class MerchantClickListener implements View.OnClickListener {

    private static final int ACTION_FINISH = 0;
    private static final int ACTION_REFRESH_AUTH = 1;
    private static final int ACTION_SUBMIT = 2;

    public final int action;
    public final MerchantActivity activity;

    public MerchantClickListener(MerchantActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View clicked) {
        switch (action) {
            case ACTION_FINISH:
                activity.finish();
                break;
            case ACTION_REFRESH_AUTH:
                activity.loadAuthStatus();
                break;
            case ACTION_SUBMIT:
                // A missing input field reads as an empty string. The shop, contact and phone
                // checks below then reject it, while the ID number is sent as it is, even when
                // empty.
                String shop = activity.firstInput == null ? "" : activity.firstInput.getText().toString().trim();
                String contact = activity.secondInput == null ? "" : activity.secondInput.getText().toString().trim();
                String phone = activity.thirdInput == null ? "" : activity.thirdInput.getText().toString().trim();
                String idCard = activity.fourthInput == null ? "" : activity.fourthInput.getText().toString().trim();
                if (shop.length() < 2) { AppUtil.showToast(activity, "店铺名至少 2 个字"); return; }
                if (contact.length() < 2) { AppUtil.showToast(activity, "请填写联系人姓名"); return; }
                // Accepts exactly 11 digits that start with 1 and have a second digit from 3 to 9,
                // e.g. 13812345678; spaces or a country prefix fail.
                if (!phone.matches("^1[3-9]\\d{9}$")) { AppUtil.showToast(activity, "联系电话格式不对"); return; }
                if (activity.photoPaths.isEmpty()) { AppUtil.showToast(activity, "请上传至少 1 张经营凭证"); return; }
                new Thread(new ActionRunnable3(activity, shop, contact, phone, idCard, 2)).start();
                break;
            default:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    // Request code 81 identifies this pick when the result returns to the
                    // activity; a device with no chooser gets a toast instead of a crash.
                    activity.startActivityForResult(Intent.createChooser(intent, "选择凭证"), 81);
                } catch (Exception ignored) {
                    AppUtil.showToast(activity, "没有可用的图片选择器");
                }
                break;
        }
    }

}
