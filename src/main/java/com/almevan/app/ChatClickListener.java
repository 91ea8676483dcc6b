/*
 * Dispatches taps on the chat screen to the owning ChatActivity, with one action per mode fixed at
 * construction. Most actions call straight into the activity or start another screen. The
 * attachment actions first hide the attach panel. They then launch a system image picker or a
 * camera app, whose results come back under request codes 211 and 212, or they send the device's
 * last known location through the activity's background task. Modes 4 and 9 both finish the
 * screen, and modes 5 and 10 both open the session menu.
 */
package com.almevan.app;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public final class ChatClickListener implements View.OnClickListener {
    public final int mode;
    public final ChatActivity activity;

    public ChatClickListener(ChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ChatActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.sendMessage();
                break;
            case 1:
                activity.attachPanel.setVisibility(View.GONE);
                // Accepts any image type, and the result returns to the activity under request
                // code 211.
                Intent pickIntent = new Intent("android.intent.action.GET_CONTENT");
                pickIntent.setType("image/*");
                activity.startActivityForResult(pickIntent, 211);
                break;
            case 2:
                activity.attachPanel.setVisibility(View.GONE);
                try {
                    File dir = CaptureProvider.getCaptureDir(activity);
                    // The timestamp keeps each capture file name unique. The file and its URI are
                    // kept on the activity for use after the camera returns under code 212.
                    activity.cameraFile = new File(dir, "chat_" + System.currentTimeMillis() + ".jpg");
                    activity.cameraUri = CaptureProvider.getCaptureUri(activity, activity.cameraFile);
                    Intent intent3 = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent3.putExtra("output", activity.cameraUri);
                    activity.startActivityForResult(intent3, 212);
                } catch (Exception ignored) {
                    // Any failure in this block ends in this toast, including having no app that
                    // can handle the capture intent.
                    AppUtil.showToast(activity, "没有可用的相机应用");
                }
                break;
            case 3:
                activity.attachPanel.setVisibility(View.GONE);
                Location location = AppUtil.getLastLocation(activity);
                // With no cached location fix, permission is requested and the user is asked to
                // tap again shortly, because this tap sends nothing.
                if (location == null) {
                    AppUtil.requestLocationPermission(activity);
                    Toast.makeText(activity, "正在定位，请允许定位权限后 2 秒再点一次", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "正在发送位置…", Toast.LENGTH_SHORT).show();
                    // The location is sent as "latitude,longitude", e.g. "31.2,121.5", with the
                    // tag "location".
                    activity.startBackgroundTask(location.getLatitude() + "," + location.getLongitude(), "location");
                }
                break;
            case 4:
                activity.finish();
                break;
            case 5:
                ChatActivity.showSessionMenu(activity);
                break;
            case 6:
                // The screen opens only when the count is positive, and the count is passed on as
                // the user_id extra.
                if (activity.loadedCount > 0) {
                    Intent intent6 = new Intent(activity, NeighborActivity.class);
                    intent6.putExtra("user_id", activity.loadedCount);
                    activity.startActivity(intent6);
                }
                break;
            case 7:
                activity.loadMessages();
                break;
            case 8:
                activity.startActivity(new Intent(activity, LoginActivity.class));
                break;
            case 9:
                activity.finish();
                break;
            case 10:
                ChatActivity.showSessionMenu(activity);
                break;
            case 11:
                activity.hideScrollToBottomButton();
                if (activity.scrollView != null && activity.messageList != null) {
                    // The scroll is posted so it runs on a later main-thread pass. It is skipped
                    // if either view is missing.
                    activity.scrollView.post(new ChatTaskRunnable(activity, 8));
                }
                break;
            case 12:
                if (activity.attachPanel != null) {
                    activity.attachPanel.setVisibility(activity.attachPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                break;
            default:
                // Every mode above 12 falls through to voice input.
                activity.startVoiceInput();
                break;
        }
    }
}
