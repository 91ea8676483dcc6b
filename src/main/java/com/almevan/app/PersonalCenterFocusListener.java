/*
 * When the watched view loses focus, the nickname is submitted through
 * PersonalCenterActivity.submitNickname; gaining focus does nothing.
 */
package com.almevan.app;

import android.view.View;

public final class PersonalCenterFocusListener implements View.OnFocusChangeListener {
    public final PersonalCenterActivity activity;

    public PersonalCenterFocusListener(PersonalCenterActivity a) { this.activity = a; }

    @Override public final void onFocusChange(View v, boolean focused) {
        if (!focused) PersonalCenterActivity.submitNickname(activity);
    }
}
