/*
 * Handles taps on the personal-center screen by a fixed action. Action 0 swaps the nickname label
 * for an inline editor. Actions 1 to 5 open account screens. Actions 6 and 7 confirm logout or
 * account deletion in a dialog whose positive button runs AccountActionListener. Any other value
 * closes the screen. The swap sets activity.nicknameInput, and a non-null value there blocks a
 * second swap.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PersonalCenterClickListener implements View.OnClickListener {
    public final int action;
    public final PersonalCenterActivity activity;

    public PersonalCenterClickListener(PersonalCenterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                PersonalCenterActivity activity = this.activity;
                // 替换 TextView 为 EditText
                        if (activity.nicknameInput != null || activity.nicknameValue == null) return;
                        ViewGroup parent = (ViewGroup) activity.nicknameValue.getParent();
                                // The label's index is kept so the editor takes exactly the same
                                // slot among its siblings.
                                int idx = parent.indexOfChild(activity.nicknameValue);
                        // Zero width with weight 1 makes the field take the row's remaining space.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        activity.nicknameInput = new EditText(activity);
                        activity.nicknameInput.setSingleLine(true);
                        activity.nicknameInput.setText(activity.nicknameValue.getText());
                        activity.nicknameInput.setTextSize(15);
                        activity.nicknameInput.setTextColor(0xFF45455B);
                        activity.nicknameInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        activity.nicknameInput.setBackground(AppUtil.roundedDrawable(activity, 0xFFF2F7FB, 999));
                        activity.nicknameInput.setPadding(AppUtil.dp(activity, 12), AppUtil.dp(activity, 4), AppUtil.dp(activity, 12), AppUtil.dp(activity, 4));
                        activity.nicknameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        activity.nicknameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        // The label must be removed before inserting at idx. Otherwise it would
                        // still occupy that index and the editor would land beside it.
                        parent.removeView(activity.nicknameValue);
                        parent.addView(activity.nicknameInput, idx, lp);
                        activity.nicknameInput.requestFocus();
                        if (activity.nicknameInput.getText() != null) {
                            // Puts the cursor at the end of the copied nickname.
                            activity.nicknameInput.setSelection(activity.nicknameInput.getText().length());
                        }
                        // 软键盘弹起失败不影响编辑本身
                        try {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) imm.showSoftInput(activity.nicknameInput, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception e) { }
                        // IME Done goes to SubmitActionListener mode 0, and losing focus goes to
                        // PersonalCenterFocusListener. Both are attached only after the swap.
                        activity.nicknameInput.setOnEditorActionListener(new SubmitActionListener(activity, 0));
                        activity.nicknameInput.setOnFocusChangeListener(new PersonalCenterFocusListener(activity));
                return;
            }

            case 1: {
                Intent intent = new Intent(activity, ChangePhoneActivity.class);
                activity.startActivity(intent);
                return;
            }

            case 2: {
                Intent intent = new Intent(activity, CommunityActivity.class);
                activity.startActivity(intent);
                return;
            }
            case 3: {
                Intent intent = new Intent(activity, RealnameActivity.class);
                activity.startActivity(intent);
                return;
            }
            case 4: {
                Intent intent = new Intent(activity, MerchantActivity.class);
                activity.startActivity(intent);
                return;
            }
            case 5: {
                Intent intent = new Intent(activity, RiderApplyActivity.class);
                activity.startActivity(intent);
                return;
            }
            case 6: {
                // Logout confirmation. Only the positive button acts, through
                // AccountActionListener action 0.
                new AlertDialog.Builder(activity)
                        .setTitle("退出登录？")
                        .setMessage("下次进入需要重新获取验证码")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出", new AccountActionListener(activity, 0))
                        .show();
                return;
            }
            case 7: {
                // Deletion is offered only when a token is stored; without one, a toast asks the
                // user to log in.
                if (AppUtil.getToken(activity) != null) {
                    // Action 1 makes AccountActionListener start PersonalCenterTask mode 1 on a
                    // new thread.
                    new AlertDialog.Builder(activity)
                            .setTitle("确认注销账号？")
                            .setMessage("将删除喜欢、足迹、通知与设置；你的手机号将无法直接登录。\n\n此操作不可撤销，请再次确认。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认注销",
                                    new AccountActionListener(activity, 1))
                            .show();
                } else {
                    AppUtil.showToast(activity, "请先登录");
                }
                return;
            }
            default: {
                // Any other action value, including negative ones, closes the screen.
                activity.finish();
                return;
            }
        }
    }
}
