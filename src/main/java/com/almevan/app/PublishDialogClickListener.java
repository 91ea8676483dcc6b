/*
 * Handles the buttons of the publish screen's dialogs, with the behavior set by the action code
 * given at construction. Action 0 is the photo-source dialog: pressed item 0 opens the camera and
 * any other item opens the image picker. The other actions ignore which button was pressed and
 * either open another screen or focus the price field.
 */
package com.almevan.app;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

public final class PublishDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final PublishActivity activity;

    public PublishDialogClickListener(PublishActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int op = this.action;
        PublishActivity host = this.activity;
        switch (op) {
            case 0: {
                if (which == 0) {
                    try {
                        // The file and its content URI are stored on the host because the camera
                        // writes the photo to that URI instead of returning it. The timestamped
                        // name keeps each shot in its own file.
                        host.cameraFile = new File(CaptureProvider.getCaptureDir(host), "photo_" + System.currentTimeMillis() + ".jpg");
                        host.photoUri = CaptureProvider.getCaptureUri(host, host.cameraFile);
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        intent.putExtra("output", host.photoUri);
                        // Flags 1 and 2 are Intent's grant-read and grant-write URI permission
                        // bits, which let the camera app write to photoUri.
                        intent.addFlags(1);
                        intent.addFlags(2);
                        // Starting an intent that nothing can handle would throw, so the match is
                        // checked first and a toast is shown instead.
                        if (intent.resolveActivity(host.getPackageManager()) == null) {
                            UiHelper.showToast(host, "没有可用的相机应用");
                        } else {
                            host.startActivityForResult(intent, 72);
                        }
                    } catch (Exception e) {
                        String msg = e.getMessage() == null ? "" : e.getMessage();
                        UiHelper.showToast(host, "打开相机失败：" + msg);
                    }
                } else {
                    ArrayList list = host.photos;
                    // The limit is 8 photos. When editing an existing post (editId > 0), the toast
                    // also states how many are already attached.
                    if (list.size() >= 8) {
                        if (host.editId > 0) {
                            UiHelper.showToast(host, "已有 " + list.size() + " 张，最多支持 8 张");
                        } else {
                            UiHelper.showToast(host, "最多 8 张照片");
                        }
                    } else if (host.uploading) {
                        UiHelper.showToast(host, "图片还在上传，稍等一下");
                    } else {
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.setType("image/*");
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                        try {
                            host.startActivityForResult(Intent.createChooser(intent, "选择图片"), 71);
                        } catch (Exception e) {
                            UiHelper.showToast(host, "没有可用的图片选择器");
                        }
                    }
                }
                break;
            }
            // Actions 1 and 3 both open the same screen.
            case 1:
            case 3: {
                host.startActivity(new Intent(host, CertCenterActivity.class));
                break;
            }
            case 2: {
                host.startActivity(new Intent(host, RealnameActivity.class));
                break;
            }
            case 4: {
                if (host.priceInput != null) {
                    host.priceInput.requestFocus();
                    PublishActivity.focusEditText(host, host.priceInput);
                }
                break;
            }
            case 5: {
                host.startActivity(new Intent(host, MeActivity.class));
                break;
            }
            default: {
                host.startActivity(new Intent(host, MerchantActivity.class));
                break;
            }
        }
    }
}
