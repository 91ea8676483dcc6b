/*
 * Runs an API call for PersonalCenterActivity and posts the result to the activity's handler. Type
 * 0 reads the current user and passes the user object to UiTask type 26, or passes the exception
 * to type 27. Any other type deletes the account, then posts UiCallbackTask type 1 on success or
 * UiTask type 28 with the exception on failure. The task itself is passed as the target, so each
 * callback reaches the activity through it.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONObject;

public class PersonalCenterTask implements Runnable {
    public final int type; // 0 = load profile, otherwise delete account
    public final PersonalCenterActivity activity;

    public PersonalCenterTask(PersonalCenterActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0: {
                PersonalCenterActivity activity = this.activity;
                Handler h = activity.handler;
                try {
                    JSONObject res = ApiClient.getInstance(activity).get("/api/auth/me", null);
                    // optJSONObject returns null when the response has no "user" object, so type
                    // 26 may receive null.
                    JSONObject u = res.optJSONObject("user");
                    h.post(new UiTask(this, u, 26));
                } catch (Exception e) {
                    // Any exception is caught, both from the request and from reading the
                    // response, so the failure always reaches the main thread.
                    h.post(new UiTask(this, e, 27));
                }
                return;
            }
            default: {
                PersonalCenterActivity activity = this.activity;
                Handler h = activity.handler;
                try {
                    // The confirm=1 flag is built into the path, and no request body is sent.
                    ApiClient.getInstance(activity).delete("/api/me/account?confirm=1");
                    h.post(new UiCallbackTask(1, this));
                } catch (Exception e) {
                    h.post(new UiTask(this, e, 28));
                }
                return;
            }
        }
    }
}
