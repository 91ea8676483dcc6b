/*
 * Handles taps on the AI authorization screen in one of two ways, chosen by mode. Mode 0 stores an
 * expiry in days and rebuilds the choice row. Other modes ask the user to confirm a revoke, and
 * the confirm button passes the stored value to an AiAuthDialogListener in mode 1, which runs the
 * work on a new thread.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class AiAuthRevokeListener implements View.OnClickListener {
    public final int mode;
    public final AiAuthActivity activity;
    public final int value;
    public final Object data;

    public AiAuthRevokeListener(AiAuthActivity activity, int value, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                this.activity.selectedDays = this.value;
                // In mode 0 the data must be the LinearLayout that holds the choices, or this cast
                // fails.
                this.activity.addExpiryChoices((LinearLayout) this.data);
                break;
            default:
                JSONObject item = (JSONObject) this.data;
                String name = item.optString("name", "");
                // A blank or missing name falls back to a generic label, so the message never
                // shows empty quotes.
                if (name.trim().length() == 0) name = "AI 助手";
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle("撤销这个授权？");
                builder.setMessage("撤销后「" + name + "」的凭据立即失效，它再调用会被拒绝。这个操作不能撤回。");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("撤销", new AiAuthDialogListener(this.activity, this.value, 1));
                AlertDialog d = builder.show();
                try {
                    // The button is tinted only after show(), because the dialog creates its
                    // buttons then. Any failure is ignored so the dialog stays usable.
                    d.getButton(-1).setTextColor(-50384);
                } catch (Throwable ignored) {}
                break;
        }
    }
}
