/*
 * Applies the outcome of a nickname save to PersonalCenterActivity, and the constructor used sets
 * the mode. The one taking a message reports a rejection, and the one without applies success.
 * Both clear savingNickname first, and both touch views, so this must run on the main thread.
 */
package com.almevan.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public final class NicknameUpdateRunnable implements Runnable {
    public final int mode;
    public final NicknameSubmitTask task;
    public final String message;

    public NicknameUpdateRunnable(final NicknameSubmitTask uiTask, final String str) {
        this.mode = 0;
        this.task = uiTask;
        this.message = str;
    }

    public NicknameUpdateRunnable(final NicknameSubmitTask uiTask) {
        this.mode = 1;
        this.task = uiTask;
        this.message = null;
    }

    @Override
    public final void run() {
        PersonalCenterActivity personalCenterActivity;
        switch (this.mode) {
            case 0:
                personalCenterActivity = (PersonalCenterActivity) this.task.source;
                personalCenterActivity.savingNickname = false;
                // The name is taken: the editor stays open and the server's reason is shown.
                AppUtil.showToast(personalCenterActivity, this.message);
                return;
            default:
                personalCenterActivity = (PersonalCenterActivity) this.task.source;
                personalCenterActivity.savingNickname = false;
                // task.data holds the saved nickname, which replaces the label text before the
                // editor is swapped out.
                personalCenterActivity.nicknameValue.setText((String) this.task.data);
                personalCenterActivity = (PersonalCenterActivity) this.task.source;
                if (personalCenterActivity.nicknameInput != null) {
                    ViewGroup viewGroup = (ViewGroup) personalCenterActivity.nicknameInput.getParent();
                    // An editor already detached from the layout is simply dropped. Otherwise it
                    // is removed, and the label is re-added to the same parent at wrap-content
                    // size (-2) with an 8dp top margin.
                    if (viewGroup == null) {
                        personalCenterActivity.nicknameInput = null;
                    } else {
                        // Swap the inline editor back for the nickname label
                        viewGroup.removeView(personalCenterActivity.nicknameInput);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                        layoutParams.topMargin = AppUtil.dp(personalCenterActivity, 8);
                        personalCenterActivity.nicknameValue.setLayoutParams(layoutParams);
                        viewGroup.addView(personalCenterActivity.nicknameValue);
                        personalCenterActivity.nicknameInput = null;
                        personalCenterActivity.nicknameValue.setVisibility(View.VISIBLE);
                        // Hiding the keyboard is best effort: a missing service or any exception
                        // is ignored, and the success toast still shows.
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) personalCenterActivity.getSystemService("input_method");
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(viewGroup.getWindowToken(), 0);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                AppUtil.showToast((PersonalCenterActivity) this.task.source, "昵称已更新");
                return;
        }
    }
}
