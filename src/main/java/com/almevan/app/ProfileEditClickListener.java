/*
 * Dispatches profile-edit taps by action. Action 0 closes the screen, actions 2 and 3 share the
 * image picker, and action 4 clears and refocuses the nickname field. Action 1 and every other
 * value save the nickname.
 */
package com.almevan.app;

import android.view.View;

public final class ProfileEditClickListener implements View.OnClickListener {
    public final int action;
    public final ProfileEditActivity activity;

    public ProfileEditClickListener(ProfileEditActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1:
                ProfileEditActivity.saveNickname(activity);
                return;
            case 2:
            case 3:
                ProfileEditActivity.openImagePicker(activity);
                return;
            case 4: {
                ProfileEditActivity activity = this.activity;
                // The field may not exist yet, so clearing is skipped when it is null.
                if (activity.nicknameInput != null) {
                    activity.nicknameInput.setText("");
                    activity.nicknameInput.requestFocus();
                }
                return;
            }
            default:
                ProfileEditActivity.saveNickname(activity);
                return;
        }
    }
}
