/*
 * Maps each settings row's action number to one response. Most actions open another activity; 2
 * and 3 open DocActivity with a title and an API path for the document. 6 runs SettingsTask 2 on a
 * new thread and 7 opens the public filing site in a browser.
 */
package com.almevan.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** 设置页各入口的点击处理 */
public class SettingsClickListener implements View.OnClickListener {

    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // action selects the settings entry; 9 opens the password page, any other value above 7
        // closes the page.
        switch (action) {
            case 0:
                activity.startActivity(new Intent(activity, NotificationSettingsActivity.class));
                return;
            case 1:
                activity.startActivity(new Intent(activity, RulesActivity.class));
                return;
            case 2: {
                Intent privacy = new Intent(activity, DocActivity.class);
                privacy.putExtra("title", "隐私政策");
                privacy.putExtra("path", "/api/privacy");
                activity.startActivity(privacy);
                return;
            }
            case 3: {
                Intent agreement = new Intent(activity, DocActivity.class);
                agreement.putExtra("title", "用户服务协议");
                agreement.putExtra("path", "/api/agreement");
                activity.startActivity(agreement);
                return;
            }
            case 4:
                activity.startActivity(new Intent(activity, BlockedUsersActivity.class));
                return;
            case 5:
                activity.startActivity(new Intent(activity, AiAuthActivity.class));
                return;
            case 6: {
                // The work runs on a plain new thread, so the click returns at once without
                // feedback from here.
                new Thread(new SettingsTask(activity, 2)).start();
                return;
            }
            case 7:
                // startActivity throws when nothing can handle the VIEW intent, and any throwable
                // here becomes a toast instead of a crash.
                try {
                    Intent beian = new Intent("android.intent.action.VIEW", Uri.parse("https://beian.miit.gov.cn/"));
                    activity.startActivity(beian);
                } catch (Throwable ignored) {
                    AppUtil.showToast(activity, "没有可用浏览器");
                }
                return;
            case 9:
                activity.startActivity(new Intent(activity, PasswordActivity.class));
                return;
            // Unlisted values, including 8 and negative numbers, finish the activity.
            default:
                activity.finish();
                return;
        }
    }
}
