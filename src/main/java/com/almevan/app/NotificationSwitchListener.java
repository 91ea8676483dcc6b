/*
 * Listener for one notification switch, named by prefKey. It saves the new state and a dirty flag
 * in the almevan_push prefs, starts or stops push at once for the master switch, and syncs the
 * settings in the background when the user is logged in.
 */
package com.almevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import cn.jpush.android.api.JPushInterface;

/** 通知设置页：每个开关写进本地 prefs，已登录时后台同步到服务端 */
public final class NotificationSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final NotificationSettingsActivity activity;
    public final String prefKey;
    public NotificationSwitchListener(NotificationSettingsActivity activity, String prefKey) { this.activity = activity; this.prefKey = prefKey; }
    @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        NotificationSettingsActivity a = this.activity;
        // Changes fired while the screen sets its initial switch states are ignored, so nothing is
        // saved or synced for them.
        if (a.initializing) return;
        SharedPreferences.Editor editor = a.getApplicationContext().getSharedPreferences("almevan_push", Context.MODE_PRIVATE).edit();
        // The dirty flag is written together with the value, so it is set even when the sync below
        // does not run.
        editor.putBoolean(prefKey, isChecked).putBoolean("settings_dirty", true).apply();
        if ("sw_total".equals(prefKey) && AppUtil.badgeEnabled) { // 总开关：本机推送立即启停
            // Reads sw_total back through AppUtil.getPushPrefs, with a default of true, and then
            // resumes or stops push; any error from the push library is ignored.
            Context _c = a.getApplicationContext(); try { if (AppUtil.getPushPrefs(_c).getBoolean("sw_total", true)) JPushInterface.resumePush(_c); else JPushInterface.stopPush(_c); } catch (Throwable ignored) {}
        }
        Context ctx = a.getApplicationContext();
        // When logged out, only the local prefs change.
        if (AppUtil.isLoggedIn(ctx)) new Thread(new PushSyncTask(ctx, 4), "push-settings").start();
    }
}
