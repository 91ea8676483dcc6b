/*
 * Builds a settings screen in code for a logged-in user: two rounded white blocks of rows, each
 * row made by addRow, with row clicks sent to SettingsClick by number. onCreate stops right after
 * a failed login check, before any layout. Once the layout is set, it starts SettingsTask 0 and 1
 * on separate worker threads, and onResume runs task 1 again on every later resume. updateValue
 * keeps the value label of the update row. firstPositiveInt and fileSize are static helpers that
 * do not touch the screen.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

/**
 * 设置页：通知 / 社区公约 / 隐私政策 / 用户协议 / 拉黑名单 / AI 助手授权，
 * 以及版本、检查更新与备案号。
 */
public class SettingsActivity extends Activity {

public final Handler mainHandler = new Handler(Looper.getMainLooper());
public boolean resumedOnce = false;
public TextView updateValue;

@Override
public final void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
// When requireLogin returns false, onCreate returns before setContentView, so no layout is built.
if (!UiHelper.requireLogin(this)) return;
UiHelper.setStatusBarLight(this);

LinearLayout root = UiHelper.createVerticalLayout(this);
root.setBackgroundColor(0xFFEFEFEF);

// 顶部导航
LinearLayout nav = UiHelper.createHorizontalLayout(this);
nav.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
android.view.View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
back.setOnClickListener(new SettingsClick(this, 8));
nav.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));
TextView navTitle = UiHelper.createTextView(this, "设置", 18, 0xFF45455B, true);
navTitle.setGravity(Gravity.CENTER);
nav.addView(navTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
// An empty 40dp view matches the back button's width, so the weighted title stays centred.
nav.addView(new android.view.View(this), new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 1)));
root.addView(nav);

// 滚动内容
ScrollView scroll = new ScrollView(this);
scroll.setFillViewport(true);
scroll.setClipToPadding(false);
LinearLayout column = UiHelper.createVerticalLayout(this);
UiHelper.setPaddingDp(column, this, 16, 6, 16, 26);
scroll.addView(column);
root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

// 区块 1：通知 / 公约 / 隐私 / 协议 / 拉黑 / AI 授权
LinearLayout rules = UiHelper.createVerticalLayout(this);
rules.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
addRow(rules, "通知设置", "私聊 / 群聊 / 公告", true, new SettingsClick(this, 0));
addRow(rules, "社区公约", "", true, new SettingsClick(this, 1));
addRow(rules, "隐私政策", "", true, new SettingsClick(this, 2));
addRow(rules, "用户服务协议", "", true, new SettingsClick(this, 3));
addRow(rules, "登录密码", "设置 / 重置", true, new SettingsClick(this, 9));
addRow(rules, "我已拉黑的名单", "", true, new SettingsClick(this, 4));
addRow(rules, "AI 助手授权", "ChatGPT / Claude", true, new SettingsClick(this, 5));
column.addView(rules);

// 区块 2：版本 + 检查更新 + 备案
LinearLayout version = UiHelper.createVerticalLayout(this);
version.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
LinearLayout.LayoutParams lpVersion = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
lpVersion.topMargin = UiHelper.dp(this, 12);
// "1.0" is the fallback if the package lookup fails; otherwise a versionName of 2.3 with code 15
// shows "2.3 (15)".
String _ver = "1.0";
try {
    android.content.pm.PackageInfo _pi = getPackageManager().getPackageInfo(getPackageName(), 0);
    _ver = _pi.versionName + " (" + _pi.versionCode + ")";
} catch (Exception ignored) {}
addRow(version, "版本", _ver, false, null);
addDivider(version);
updateValue = addRow(version, "检查更新", "已是最新", true, new SettingsClick(this, 6));
addDivider(version);
addRow(version, "备案号", "沪ICP备2026061780号-1", false, new SettingsClick(this, 7));
column.addView(version, lpVersion);

setContentView(root);
// Both tasks start only after setContentView, each on its own thread.
new Thread(new SettingsTask(this, 0)).start();
new Thread(new SettingsTask(this, 1)).start();
}

@Override
public final void onResume() {
super.onResume();
// 首次 onResume 跳过，之后每次回到前台重新执行
if (resumedOnce) new Thread(new SettingsTask(this, 1)).start();
resumedOnce = true;
}

// ==================== 行渲染 ====================

public final TextView addRow(LinearLayout parent, String title, String value, boolean showChevron, android.view.View.OnClickListener click) {
// A divider is added only when the parent already has children, so the first row in a block has
// none above it.
if (parent.getChildCount()>0) addDivider(parent);
LinearLayout row = UiHelper.createHorizontalLayout(this);
row.setMinimumHeight(UiHelper.dp(this, 48));
UiHelper.setPaddingDp(row, this, 16, 12, 16, 12);
// A null listener leaves the row non-clickable.
if (click!=null) { row.setClickable(true); row.setOnClickListener(click); }
row.addView(UiHelper.createTextView(this, title, 15, 0xFF45455B, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
TextView vl = UiHelper.createTextView(this, value, 13, 0xFF8A8A99, false);
// The value is a single line capped at 176dp and ends in an ellipsis when longer. This label is
// what addRow returns, so callers can change it later.
vl.setSingleLine(true); vl.setEllipsize(TextUtils.TruncateAt.END); vl.setMaxWidth(UiHelper.dp(this, 176)); vl.setGravity(Gravity.RIGHT);
LinearLayout.LayoutParams lpV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lpV.leftMargin = UiHelper.dp(this, 8); row.addView(vl, lpV);
if (showChevron) {
android.view.View chev = UiHelper.createIconView(this, R.drawable.ic_w_chev, 0xFF8A8A99);
LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(UiHelper.dp(this, 14), UiHelper.dp(this, 14)); lpC.leftMargin = UiHelper.dp(this, 6);
row.addView(chev, lpC);
}
parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
return vl;
}

public final void addDivider(LinearLayout parent) {
android.view.View divider = new android.view.View(this); divider.setBackgroundColor(0xFFE4E4EA);
// Math.max keeps the divider at least 1 px tall even if the dp conversion rounds down to 0.
parent.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
}

// 返回 keys 中第一个大于 0 的整数值，没有则返回 0
public static int firstPositiveInt(JSONObject source, String[] keys) {
for (String key : keys) {
Object value = source.opt(key);
if (value == null || value == JSONObject.NULL) continue;
if (value instanceof Number) {
int n = ((Number) value).intValue();
if (n > 0) return n;
} else {
try { int n = Integer.parseInt(String.valueOf(value).trim()); if (n > 0) return n; } catch (Exception ignored) { }
}
}
return 0;
}

// 递归统计文件或目录的总字节数
public static long fileSize(File root) {
    if (root == null || !root.exists()) return 0L;
    if (root.isFile()) return root.length();
    File[] children = root.listFiles();
    long total = 0L;
    if (children != null) {
        for (File child : children) total += fileSize(child);
    }
    return total;
}
}
