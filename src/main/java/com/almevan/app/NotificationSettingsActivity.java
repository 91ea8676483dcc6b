/*
 * Builds a notification settings screen of four on/off switches, each stored as a preference and
 * defaulting to on. onCreate continues only when UiHelper.requireLogin returns true. It builds a
 * header and a card of rows through addSwitchRow, which restores each switch, attaches a
 * NotificationSwitchListener for its key and records the switch-key pair in switchKeys. After
 * setContentView, initializing is cleared, the notification permission may be requested, and
 * HelpLoadTask action 28 runs either inline or on a background thread depending on login state.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;

/**
 * Push switches persisted in the "almevan_push" preferences, one boolean per key.
 */
public class NotificationSettingsActivity extends Activity {
    /**
     * Stays true while rows are built; it turns false only after setContentView.
     */
    public boolean initializing = true;
    /**
     * Maps each Switch to its preference key in the order rows were added; it is a raw map, so
     * keys and values are typed as Object.
     */
    public final LinkedHashMap switchKeys = new LinkedHashMap();

    public final void addSwitchRow(LinearLayout b, String title, String sub, String key) {
        // A divider goes before every row except the first, so dividers only sit between rows.
        if (b.getChildCount() > 0) {
            View line = new View(this);
            line.setBackgroundColor(0xFFE4E4EA);
            b.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
        }
        LinearLayout row = UiHelper.createHorizontalLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(UiHelper.dp(this, 58));
        UiHelper.setPaddingDp(row, this, 16, 8, 16, 8);
        LinearLayout texts = UiHelper.createVerticalLayout(this);
        TextView tt = UiHelper.createTextView(this, title, 15, 0xFF45455B, false);
        texts.addView(tt);
        TextView st = UiHelper.createTextView(this, sub, 11.5f, 0xFF8A8A99, false);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = UiHelper.dp(this, 2);
        texts.addView(st, slp);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        android.widget.Switch sw = new android.widget.Switch(this);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("almevan_push", 0);
        // A missing key reads as true, so each switch starts on until turned off. The state is set
        // before the listener is attached, so restoring it does not fire
        // NotificationSwitchListener.
        sw.setChecked(prefs.getBoolean(key, true));
        sw.setOnCheckedChangeListener(new NotificationSwitchListener(this, key));
        switchKeys.put(sw, key);
        row.addView(sw);
        b.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // When requireLogin returns false, nothing is built and no content view is set.
        if (UiHelper.requireLogin(this)) {
            UiHelper.setStatusBarLight(this);
            LinearLayout root = UiHelper.createVerticalLayout(this);
            root.setBackgroundColor(0xFFEFEFEF);

            LinearLayout top = UiHelper.createHorizontalLayout(this);
            top.setGravity(Gravity.CENTER_VERTICAL);
            // -1 is 0xFFFFFFFF, opaque white.
            top.setBackgroundColor(-1);
            UiHelper.setPaddingDp(top, this, 16, 12, 16, 12);
            TextView back = UiHelper.createTextView(this, "‹", 26, 0xFF45455B, false);
            back.setGravity(Gravity.CENTER);
            back.setPadding(UiHelper.dp(this, 4), 0, UiHelper.dp(this, 12), 0);
            back.setClickable(true);
            back.setOnClickListener(new MultiClickListener(6, this));
            top.addView(back);
            TextView title = UiHelper.createTextView(this, "通知设置", 17, 0xFF45455B, true);
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            root.addView(top);

            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            LinearLayout content = UiHelper.createVerticalLayout(this);
            UiHelper.setPaddingDp(content, this, 16, 14, 16, 26);
            scroll.addView(content);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

            LinearLayout g = UiHelper.createVerticalLayout(this);
            g.setBackground(UiHelper.roundedDrawable(this, -1, 14));
            addSwitchRow(g, "接收通知", "关闭后任何推送都不展示", "sw_total");
            addSwitchRow(g, "私聊消息", "有人给你发私信时提醒", "sw_chat");
            addSwitchRow(g, "群聊消息", "小区群里有新消息时提醒", "sw_group");
            addSwitchRow(g, "公告 / 系统通知", "平台公告、审核结果等", "sw_notice");
            content.addView(g);

            TextView hint = UiHelper.createTextView(this, "关闭通知后 App 内仍能正常收发消息；审核不通过、举报处理结果这类和账号相关的通知只受「接收通知」总开关控制。", 12, 0xFF8A8A99, false);
            hint.setLineSpacing(UiHelper.dp(this, 3), 1);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ilp.topMargin = UiHelper.dp(this, 12);
            content.addView(hint, ilp);

            setContentView(root);
            initializing = false;
            // On Android 13+ ask for the notification permission while the master switch is on
            try {
                // Any failure in the check or the request is caught and ignored, so the rest of
                // onCreate still runs.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("almevan_push", 0);
                // 0 is PackageManager.PERMISSION_GRANTED, so the request is made only when the
                // permission is not yet granted and the master switch is on or was never stored.
                if (Build.VERSION.SDK_INT >= 33
                        && prefs.getBoolean("sw_total", true)
                        && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 39169);
                }
            } catch (Throwable th) {
            }
            HelpLoadTask task = new HelpLoadTask(28, this);
            Context ctx = getApplicationContext();
            // Not logged in: the whole task runs inline on the main thread. Logged in: only its
            // task field is wrapped in a DeferredTask with the application context and run on a
            // thread named push-settings-get.
            if (!UiHelper.isLoggedIn(ctx)) {
                task.run();
            } else {
                new Thread(new DeferredTask(ctx, task.task), "push-settings-get").start();
            }
        }
    }
}
