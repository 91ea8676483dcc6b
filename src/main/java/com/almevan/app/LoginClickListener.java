/*
 * Routes taps on the login screen to the LoginActivity by mode. The actions are: skip to the main
 * screen, send a verification code, show or hide the password, submit the login, switch between
 * code and password login, or open the agreement or privacy document. The activity's submitted
 * flag picks which login form is active. Its loading flag is set here before each LoginTask thread
 * starts, and while it stays set, further submit taps are ignored.
 */
package com.almevan.app;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        LoginActivity context = this.activity;
        switch (this.mode) {
            case 0:
                context.goToMain();
                break;
            case 1:
                String phone = context.getPhoneNumber();
                // The number must have 11 digits, a 1 followed by 3 to 9. For example, 13812345678
                // passes and 12812345678 fails.
                if (!phone.matches("^1[3-9]\\d{9}$")) {
                    context.showToast("请输入正确的手机号");
                } else {
                    // The button is disabled before the thread starts, so repeated taps cannot
                    // request another code in the meantime.
                    context.sendCodeButton.setEnabled(false);
                    context.sendCodeButton.setText("发送中…");
                    new Thread(new MainThreadTask2(context, phone, 29)).start();
                }
                break;
            case 2:
                if (context.passwordInput != null) {
                    // HideReturnsTransformationMethod means the text is currently visible, so its
                    // presence tells which way to switch. The label then names the next action.
                    boolean showingPassword = context.passwordInput.getTransformationMethod() instanceof HideReturnsTransformationMethod;
                    context.passwordInput.setTransformationMethod(showingPassword ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
                    if (context.showPasswordButton != null) context.showPasswordButton.setText(showingPassword ? "显示" : "隐藏");
                    try {
                        CharSequence passwordText = context.passwordInput.getText();
                        // Moves the cursor back to the end of the text after the switch, and any
                        // error here is ignored.
                        context.passwordInput.setSelection(passwordText != null ? passwordText.length() : 0);
                    } catch (Exception ignored) {}
                }
                break;
            case 3:
                // When submitted is true the password form is active and LoginTask runs in mode 1.
                // Otherwise the code form is active and LoginTask runs in mode 0.
                if (context.submitted) {
                    String phoneNumber = context.getPhoneNumber();
                    String password = "";
                    if (context.passwordInput != null && context.passwordInput.getText() != null) password = context.passwordInput.getText().toString();
                    // Checks stop at the first failure, in this order: phone format, a password of
                    // 6 to 64 characters, then the agreement box. For example, a 5-character
                    // password gets the enter-password prompt. The loading check comes last, so a
                    // repeated tap during a login does nothing.
                    if (!phoneNumber.matches("^1[3-9]\\d{9}$")) {
                        context.showToast("请输入正确的手机号");
                    } else if (password.length() < 6) {
                        context.showToast("请输入登录密码");
                    } else if (password.length() > 64) {
                        context.showToast("密码最长 64 位");
                    } else if (context.agreeCheckBox != null && !context.agreeCheckBox.isChecked()) {
                        context.showToast("请先同意用户协议和隐私政策");
                    } else if (!context.loading) {
                        context.loading = true;
                        context.loginButton.setText("正在入库…");
                        new Thread(new LoginTask(context, phoneNumber, password, 1)).start();
                    }
                } else {
                    String phone2 = context.getPhoneNumber();
                    String code = "";
                    // The code is trimmed first, and at least 4 characters must remain.
                    if (context.codeInput.getText() != null) code = context.codeInput.getText().toString().trim();
                    if (!phone2.matches("^1[3-9]\\d{9}$")) {
                        context.showToast("请输入正确的手机号");
                    } else if (code.length() < 4) {
                        context.showToast("请输入验证码");
                    } else if (context.agreeCheckBox != null && !context.agreeCheckBox.isChecked()) {
                        context.showToast("请先同意用户协议和隐私政策");
                    } else if (!context.loading) {
                        context.loading = true;
                        context.loginButton.setText("正在入库…");
                        new Thread(new LoginTask(context, phone2, code, 0)).start();
                    }
                }
                break;
            case 4:
                String base = ApiClient.baseUrl;
                // Switching forms is allowed only when the API base URL is set and AppUtil.isHttps
                // accepts it. Otherwise the tap does nothing.
                if (base != null && AppUtil.isHttps(base)) {
                    context.submitted = !context.submitted;
                    if (context.codeRow != null) context.codeRow.setVisibility(context.submitted ? View.GONE : View.VISIBLE);
                    if (context.passwordRow != null) context.passwordRow.setVisibility(context.submitted ? View.VISIBLE : View.GONE);
                    if (context.passwordLoginLink != null) context.passwordLoginLink.setText(context.submitted ? "改用验证码登录 ›" : "使用密码登录 ›");
                    // Clears any status message left over from the other form.
                    if (context.statusText != null) context.statusText.setText("");
                }
                break;
            case 5:
                // Both document modes open DocActivity with the API path to load and the screen
                // title.
                Intent intent = new Intent(context, DocActivity.class);
                intent.putExtra("path", "/api/agreement");
                intent.putExtra("title", "用户协议");
                context.startActivity(intent);
                break;
            default:
                Intent intent2 = new Intent(context, DocActivity.class);
                intent2.putExtra("path", "/api/privacy");
                intent2.putExtra("title", "隐私政策");
                context.startActivity(intent2);
                break;
        }
    }
}
