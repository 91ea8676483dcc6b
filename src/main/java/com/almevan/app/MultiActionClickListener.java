/*
 * Serves two screens by kind. Kind 0 casts the host to the mute notice screen, and any other kind
 * casts it to the real-name screen, so a mismatched host fails on the cast. The feedback flag
 * means different things per kind: on the mute screen true opens feedback and false closes the
 * screen, and on the real-name screen it picks the ID card's portrait side (true) or emblem side
 * (false).
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Click listener shared by the mute notice page and the real-name page. */
public final class MultiActionClickListener implements View.OnClickListener {

    public final int kind;      // 0=Mute, otherwise Realname
    public final Activity activity;
    public final boolean feedback;

    public MultiActionClickListener(Activity activity, boolean feedback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.feedback = feedback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: { // Mute
                MuteNoticeActivity self = (MuteNoticeActivity) activity;
                if (feedback) {
                    self.startActivity(new Intent(self, FeedbackActivity.class));
                } else {
                    self.finish();
                }
                break;
            }
            default: { // Realname
                RealnameActivity self = (RealnameActivity) activity;
                boolean front = feedback;
                final Intent pickIntent = new Intent("android.intent.action.GET_CONTENT");
                pickIntent.setType("image/*");
                try {
                    // The result callback receives these request codes, 91 for the portrait side
                    // and 92 for the emblem side, which keeps the two picks apart.
                    int requestCode = front ? 91 : 92;
                    String title = front ? "选择身份证人像面" : "选择身份证国徽面";
                    Intent chooser = Intent.createChooser(pickIntent, title);
                    self.startActivityForResult(chooser, requestCode);
                } catch (Exception exception) {
                    // When no app can handle the chooser, the start call throws, and a toast is
                    // shown instead of a crash.
                    UiHelper.showToast(self, "没有可用的图片选择器");
                }
                break;
            }
        }
    }
}
