/*
 * Handles the rider application screen's buttons by action code. 0 closes the screen, 1 opens the
 * service agreement in DocActivity, and 2 toggles the agree box and stores the agreed version. Any
 * other code checks login, agreement and screenshots before submitting on a worker thread.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;

public final class RiderApplyClickListener implements View.OnClickListener {

    private static final int ACTION_BACK = 0;
    private static final int ACTION_OPEN_AGREEMENT = 1;
    private static final int ACTION_TOGGLE_AGREEMENT = 2;

    public final int action;
    public final RiderApplyActivity activity;

    public RiderApplyClickListener(RiderApplyActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View clicked) {
        switch (action) {
            case ACTION_BACK:
                activity.finish();
                break;
            case ACTION_OPEN_AGREEMENT: {
                Intent intent = new Intent(activity, DocActivity.class);
                intent.putExtra("title", "帮忙代取 · 骑手服务协议");
                intent.putExtra("path", "/api/pickup/agreement");
                // DocActivity receives the title, the server path and the "ack" flag as extras.
                intent.putExtra("ack", true);
                activity.startActivity(intent);
                break;
            }
            case ACTION_TOGGLE_AGREEMENT:
                activity.agreed = !activity.agreed;
                // The checked state draws as a filled blue rounded square, the unchecked state as
                // a white one with a grey border.
                if (activity.agreeCheckbox != null) {
                    activity.agreeCheckbox.setBackground(activity.agreed
                            ? AppUtil.roundedDrawable(activity, 0xFF0FA7EA, 6)
                            : AppUtil.strokedRoundDrawable(activity, 0xFFFFFFFF, 0xFFE4E4EA, 6));
                }
                // A version is recorded only when the box is turned on and a version is known;
                // turning the box off leaves the stored "rider_agree_ver" value in place.
                if (activity.agreed && activity.latestAgreementVersion.length() > 0) {
                    AppUtil.getNativePrefs(activity).edit()
                            .putString("rider_agree_ver", activity.latestAgreementVersion == null ? "" : activity.latestAgreementVersion).apply();
                    activity.refreshAgreement();
                }
                break;
            default:
                final String[] imgs = activity.imagePaths;
                String token = AppUtil.getToken(activity);
                // A null token sends the user to login and aborts the submit before any other
                // check.
                if (token == null) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    return;
                }
                if (!activity.agreed) { AppUtil.showToast(activity, "请先同意《骑手代取服务协议》"); return; }
                int hasImages = 0;
                // Empty and null slots are skipped; e.g. ["a.jpg", null, ""] counts one image and
                // yields a filenames array of ["a.jpg"].
                for (String p : imgs) if (p != null && p.length() > 0) hasImages++;
                if (hasImages == 0) { AppUtil.showToast(activity, "请上传平台证明截图"); return; }
                final JSONArray filenames = new JSONArray();
                for (String p : imgs) if (p != null && p.length() > 0) filenames.put(p);
                // The submit button becomes a spinner before BackgroundTask code 25 starts on its
                // own thread with the activity, the file list and that spinner.
                final SubmitMorphButton spinner = SubmitMorphButton.morph(activity.submitButton);
                Thread worker = new Thread(new BackgroundTask(activity, filenames, spinner, 25));
                worker.start();
                break;
        }
    }

}
