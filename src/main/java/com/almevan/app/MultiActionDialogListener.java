/*
 * Handles dialog button taps in three modes. Mode 0 starts a background task for a community, mode
 * 1 copies or reports a group chat message, and mode 2 opens a URL. The two Object fields swap
 * roles between constructors. The first constructor puts the activity in target and the JSON or
 * text in payload. The second puts the MainActivity in payload and the URL in target.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public final class MultiActionDialogListener implements DialogInterface.OnClickListener {
    public final Object payload;
    public final Object target;
    public final int mode;

    public MultiActionDialogListener(Activity activity, Object json, int mode) {
        this.mode = mode;
        this.target = activity;
        this.payload = json;
    }

    public MultiActionDialogListener(MainActivity activity, String url) {
        this.mode = 2;
        this.payload = activity;
        this.target = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        Object payload = this.payload;
        Object target = this.target;
        switch (mode) {
            case 0: {
                CommunityActivity communityActivity = (CommunityActivity) target;
                JSONObject community = (JSONObject) payload;
                // Uses id, then directory_id when id is missing or not positive, so
                // {"id":0,"directory_id":37} gives 37.
                int id = community.optInt("id", 0);
                if (id <= 0) {
                    id = community.optInt("directory_id", 0);
                }
                // When neither key is positive, a toast is shown and no task starts.
                if (id <= 0) {
                    AppUtils.showToast(communityActivity, "\u8fd9\u4e2a\u5c0f\u533a\u8fd8\u6ca1\u8fdb\u540d\u5f55\uff0c\u5148\u70b9\u300c\u6ca1\u627e\u5230\u5c0f\u533a\uff1f\u4e0a\u62a5\u300d");
                    return;
                } else {
                    // DeferredUiTask runs on a new thread with code 2 and the whole JSON object.
                    new Thread(new DeferredUiTask(communityActivity, id, community, 2)).start();
                    return;
                }
            }
            case 1: {
                GroupActivity groupActivity = (GroupActivity) target;
                // Button 0 copies the text, and any other button opens the report dialog.
                if (which == 0) {
                    String text = (String) payload;
                    groupActivity.getClass();
                    try {
                        ClipboardManager clipboard = (ClipboardManager) groupActivity.getSystemService("clipboard");
                        if (clipboard != null) {
                            // With no clipboard service the copy is skipped, but the success toast
                            // still shows.
                            clipboard.setPrimaryClip(ClipData.newPlainText("\u7fa4\u804a\u6d88\u606f", text));
                        }
                        AppUtils.showToast(groupActivity, "\u5df2\u590d\u5236");
                    } catch (Exception e) {
                        AppUtils.showToast(groupActivity, "\u590d\u5236\u5931\u8d25");
                    }
                } else {
                    GroupActivity.showReportDialog(groupActivity);
                }
                return;
            }
            default: {
                // Failures such as a URL that no app can open are swallowed without feedback.
                try {
                    ((MainActivity) payload).startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse((String) target)));
                    return;
                } catch (Exception e2) {
                    return;
                }
            }
        }
    }
}
