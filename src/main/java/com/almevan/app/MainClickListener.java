/*
 * Click handler for the main screen whose mode picks the action: 0 reloads the cached feed, 1
 * opens login when logged out or the certification center when logged in, and any other mode opens
 * search.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

/** 主页点击：刷新列表 / 认证中心（未登录先去登录）/ 搜索 */
public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;
    public MainClickListener(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: {
                MainActivity a = this.activity;
                a.loadCachedFeed();
                break;
            } case 1: {
                MainActivity a = this.activity;
                if (!AppUtil.isLoggedIn(a)) {
                    a.startActivity(new Intent(a, LoginActivity.class));
                } else {
                    a.startActivity(new Intent(a, CertCenterActivity.class)); // 已登录进认证中心
                }
                break;
            } default:
                MainActivity a = this.activity;
                // The flag is raised before search starts, so it is already set when this activity
                // next resumes.
                a.skipNextResume = true;
                a.startActivity(new Intent(a, SearchActivity.class));
                break;
        }
    }
}
