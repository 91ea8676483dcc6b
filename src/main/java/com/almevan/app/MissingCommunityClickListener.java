/*
 * Handles the two buttons of MissingCommunityActivity. Mode 0 closes the screen. Any other mode
 * validates the form, hides the keyboard, locks the submit button and sends the four trimmed
 * fields on a new thread through ActionRunnable3.
 */
package com.almevan.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Finish, or submit (validate + hide keyboard + start ActionRunnable3). */
public final class MissingCommunityClickListener implements View.OnClickListener {
    public final int mode;
    public final MissingCommunityActivity activity;

    public MissingCommunityClickListener(MissingCommunityActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0 -> activity.finish();
            default -> {
                MissingCommunityActivity me = activity;
                // All four fields are trimmed, so input made only of whitespace counts as empty.
                String cityName = me.cityInput.getText().toString().trim();
                String name = me.communityNameInput.getText().toString().trim();
                String address = me.detailInput.getText().toString().trim();
                String contact = me.contactInput.getText().toString().trim();
                // The city must be non-empty and the community name at least two characters long,
                // while address and contact may be empty. When a check fails, a toast is shown and
                // nothing is sent.
                if (cityName.length() == 0) {
                    AppUtil.showToast(me, "请填写所在城市");
                    return;
                }
                if (name.length() < 2) {
                    AppUtil.showToast(me, "请填写完整的小区名称");
                    return;
                }
                // Hiding the keyboard is best effort: any exception is ignored so that submission
                // still goes ahead.
                try {
                    InputMethodManager imm = (InputMethodManager) me.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = me.getCurrentFocus();
                    if (imm != null && focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                } catch (Exception e) {}
                // Disabling the button stops repeated taps from starting more threads, and this
                // listener never re-enables it.
                me.submitButton.setEnabled(false);
                me.submitButton.setText("提交中…");
                new Thread(new ActionRunnable3(me, cityName, name, address, contact, 3)).start();
            }
        }
    }
}
