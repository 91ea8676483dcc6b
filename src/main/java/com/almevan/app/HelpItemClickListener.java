/*
 * Routes taps on the help screen by the action fixed at construction. Most actions open a screen.
 * Action 5 opens a dialog for posting a message. Action 6 chooses between certification and login
 * depending on login state. Action 9 opens whichever pinned item HelpDataLoader found. Any action
 * outside 0 to 9 opens the rider pickup list.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

public final class HelpItemClickListener implements View.OnClickListener {
    public final int action;
    public final HelpActivity activity;

    public HelpItemClickListener(HelpActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent;
        switch (this.action) {
            case 0:
                this.activity.startActivity(new Intent(this.activity, ProvidersActivity.class));
                return;
            case 1:
                this.activity.startActivity(new Intent(this.activity, RecyclePriceActivity.class));
                return;
            case 2:
                intent = new Intent(this.activity, PublishActivity.class);
                intent.putExtra("type", "help");
                // Publishing starts with a scale animation from the tapped view, and the Intent
                // carries type "help".
                AppUtil.startWithScaleAnimation(this.activity, intent, view);
                return;
            case 3:
                this.activity.startActivity(new Intent(this.activity, FreeActivity.class));
                return;
            case 4:
                this.activity.startActivity(new Intent(this.activity, CertCenterActivity.class));
                return;
            case 5:
                // When needVerify is set the tap does nothing; otherwise the message dialog is
                // built.
                if (!this.activity.needVerify) {
                    EditText editText = new EditText(this.activity);
                    editText.setHint("说一句给邻居们…");
                    editText.setTextSize(14.0f);
                    editText.setMinLines(3);
                    editText.setMaxLines(6);
                    editText.setBackgroundColor(-1);
                    int dp = AppUtil.dp(this.activity, 14);
                    editText.setPadding(dp, dp, dp, dp);
                    // The positive button is created without a listener. The dialog and EditText
                    // are handed to DialogShowListener mode 1 before show(), so its setup runs
                    // when the dialog appears.
                    AlertDialog dialog = new AlertDialog.Builder(this.activity).setTitle("发一条留言").setView(editText).setNegativeButton("取消", null).setPositiveButton("发布", null).create();
                    dialog.setOnShowListener(new DialogShowListener(this.activity, dialog, editText, 1));
                    dialog.show();
                    // Called after show(), once the dialog's window exists.
                    ViewEffectHelper.attachToDialog(dialog);
                    return;
                }
                return;
            case 6:
                // Logged-in users go straight to certification; everyone else is sent to login
                // first.
                if (AppUtil.isLoggedIn(this.activity)) {
                    this.activity.startActivity(new Intent(this.activity, CertCenterActivity.class));
                    return;
                } else {
                    this.activity.startActivity(new Intent(this.activity, LoginActivity.class));
                    return;
                }
            case 7:
                this.activity.startActivity(new Intent(this.activity, HelpGuideActivity.class));
                return;
            case 8:
                this.activity.startActivity(new Intent(this.activity, GroupActivity.class));
                return;
            case 9:
                try {
                    // The checks run in a fixed order and the first that holds wins: the text pin
                    // (listLoaded), then the pinned board message (messagesLoaded), then a pinned
                    // post id in pageIndex. lastAddress holds the trimmed review time saved by the
                    // loader.
                    if (this.activity.listLoaded) {
                        intent = new Intent(this.activity, PinNoticeActivity.class);
                        intent.putExtra("position_text", "小区置顶");
                        intent.putExtra("title", this.activity.cachedBody);
                        intent.putExtra("body", this.activity.lastName);
                        intent.putExtra("time_text", this.activity.lastAddress);
                        this.activity.startActivity(intent);
                    } else if (this.activity.messagesLoaded) {
                        // pageSize holds the board id in this branch. A non-positive value opens
                        // nothing and shows no toast.
                        int boardId = this.activity.pageSize;
                        if (boardId > 0 && boardId > 0) {
                            intent = new Intent(this.activity, BoardDetailActivity.class);
                            intent.putExtra("board_id", boardId);
                            this.activity.startActivity(intent);
                        }
                    } else if (this.activity.pageIndex > 0) {
                        intent = new Intent(this.activity, DetailActivity.class);
                        intent.putExtra("id", this.activity.pageIndex);
                        intent.putExtra("title", this.activity.cachedBody);
                        this.activity.startActivity(intent);
                    } else {
                        // None of the three sources is set, so the pin is reported as expired.
                        AppUtil.showToast(this.activity, "置顶内容已失效");
                    }
                    return;
                } catch (Exception e) {
                    AppUtil.showToast(this.activity, "打开置顶失败，请更新到最新版");
                    return;
                }
            default:
                this.activity.startActivity(new Intent(this.activity, PickupRidersActivity.class));
                return;
        }
    }
}
