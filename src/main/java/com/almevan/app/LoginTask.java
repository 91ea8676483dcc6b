/*
 * Logs the user in from the background for LoginActivity. It builds a JSON body from the phone and
 * secret, posts it through ApiClient, hands the response to LoginActivity.completeLogin, and then
 * posts a follow-up task to the activity's main-thread handler. Type 0 sends the secret as "code"
 * to the code-login endpoint, and any other type sends it as "password" to the password-login
 * endpoint.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONObject;

public final class LoginTask implements Runnable {
    public final LoginActivity activity;
    public final String phone;
    public final String secret;
    public final int type;

    public LoginTask(LoginActivity loginActivity, String str, String str2, int i) {
        this.type = i;
        this.activity = loginActivity;
        this.phone = str;
        this.secret = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                LoginActivity loginActivity = this.activity;
                Handler handler = loginActivity.mainHandler;
                // Building the body, the network call and completeLogin all sit inside the try, so
                // a failure in any of them posts the error task and skips the success task.
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("phone", this.phone);
                    jSONObject.put("code", this.secret);
                    JSONObject jSONObjectPost = ApiClient.getInstance(loginActivity).post("/api/auth/login", jSONObject);
                    LoginActivity.completeLogin(loginActivity, jSONObjectPost);
                    // Success and failure differ only in the code given to the posted task: 17 or
                    // 18 for success, and 25 or 26 for errors.
                    handler.post(new TaskRunnable(17, this));
                    break;
                } catch (Exception e) {
                    handler.post(new MainThreadTask2(this, e, 25));
                    break;
                }
            default:
                LoginActivity loginActivity2 = this.activity;
                Handler handler2 = loginActivity2.mainHandler;
                try {
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("phone", this.phone);
                    jSONObject2.put("password", this.secret);
                    JSONObject jSONObjectPost2 = ApiClient.getInstance(loginActivity2).post("/api/auth/login-password", jSONObject2);
                    LoginActivity.completeLogin(loginActivity2, jSONObjectPost2);
                    handler2.post(new TaskRunnable(18, this));
                    break;
                } catch (Exception e2) {
                    handler2.post(new MainThreadTask2(this, e2, 26));
                    break;
                }
        }
    }
}
