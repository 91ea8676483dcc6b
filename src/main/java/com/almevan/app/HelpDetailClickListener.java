/*
 * Handles the two buttons of a help detail screen: code 0 closes it, and any other code sends the
 * reply typed in the input box. A send passes three checks in order. No send may already be
 * running, a login token must exist (otherwise the login screen opens), and the trimmed text must
 * have at least two characters. Then sending is set, the send button morphs, and a worker thread
 * performs the send.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class HelpDetailClickListener implements View.OnClickListener {
    public final int action;
    public final HelpDetailActivity activity;

    public HelpDetailClickListener(HelpDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                this.activity.finish();
                break;
            default:
                if (!this.activity.sending) {
                    if (AppUtil.getToken(this.activity) == null) {
                        this.activity.startActivity(new Intent(this.activity, LoginActivity.class));
                        break;
                    }
                    final String text = this.activity.replyInput.getText().toString().trim();
                    if (text.length() < 2) {
                        AppUtil.showToast(this.activity, "写一句留言");
                        break;
                    } else {
                        this.activity.sending = true;
                        this.activity.replySender = SubmitMorphButton.morph(this.activity.sendBtn);
                        new Thread(new MainThreadTask2(this.activity, text, 21)).start();
                        break;
                    }
                }
                break;
        }
    }
}
