/*
 * Sets up process-wide state when the application starts and gives each activity's window a
 * one-time entry slide. onCreate publishes the application context to shared helpers and puts a
 * crash handler in front of the previous default handler. It then initialises push, applies the
 * stored master switch, and starts app services, the security check and lifecycle tracking.
 * attachBaseContext runs before onCreate and clamps the font scale used for all resource lookups.
 * install is reached only through the static installOn, and startedCount only through its static
 * accessors.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import java.util.WeakHashMap;

public class AlmevanApp extends Application {

    private int startedCount = 0;

    public static int getStartedCount(AlmevanApp app) { return app.startedCount; }

    public static void setStartedCount(AlmevanApp app, int count) { app.startedCount = count; }

    public static void installOn(AlmevanApp app, Activity a) { app.install(a); }

    private void install(final Activity a) {
        // An activity without a window has no decor view, so nothing is animated or marked as
        // installed.
        final View decor = a.getWindow() != null ? a.getWindow().getDecorView() : null;
        if (decor == null) return;

        // 切页方向从 intent 读
        int dir = 0;
        try {
            // The push_dir extra picks the horizontal entry side; a missing extra, a null intent
            // or a read failure leaves 0, which means vertical motion only.
            if (a.getIntent() != null) dir = a.getIntent().getIntExtra("push_dir", 0);
        } catch (Throwable ignore) { /* Intent 读取异常 → 0 */ }

        // 重复调 install 守卫: 同一 decor 只做一次入场动画
        WeakHashMap tokens = ViewAnimations.viewTokens;
        // The token map has weak keys, so a destroyed window's decor drops out without explicit
        // removal; a repeated install on the same decor skips the slide and only reposts the
        // delayed task.
        if (tokens.containsKey(decor)) {
            decor.postDelayed(new ViewAnimRunnable(decor, 5), 60);
            return; // 已装,跳过入场动画
        }
        tokens.put(decor, Boolean.TRUE);

        if (ViewAnimations.isAnimationEnabled(decor)) {
            View content = null;
            try { content = decor.findViewById(android.R.id.content); } catch (Throwable ignore) { /* 取不到时退回 decor 本身 */ }
            if (content == null) content = decor;

            final View target = content;
            // Example at density 2: offsetY is 12 px, dir 3 gives offsetX 16 px and dir -1 gives
            // -16 px; the content then animates back to 0 over 240 ms.
            final int offsetY = ViewAnimations.dpToPx(decor, 6);
            // dir: >0 从右侧滑入 / <0 从左侧滑入 / 0 无水平位移
            final int offsetX = (dir == 0) ? 0 : ViewAnimations.dpToPx(decor, 8) * (dir > 0 ? 1 : -1);
            // Cancelling first stops a running animation from overwriting the start offsets set
            // next.
            target.animate().cancel();
            target.setTranslationY(offsetY);
            target.setTranslationX(offsetX);
            target.animate()
                    .translationY(0f)
                    .translationX(0f)
                    .setDuration(240)
                    .setInterpolator(ViewAnimations.interpolator)
                    .withEndAction(new ViewAnimRunnable(target, 1))
                    .start();
            // 500ms 后兜底处理
            target.postDelayed(new ViewAnimRunnable(target, 2), 500);
        }
        // The same delayed step is posted on both the first-install path and the repeat path, so
        // it follows every install call.
        decor.postDelayed(new ViewAnimRunnable(decor, 5), 60);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Set before any other initialisation so that the helpers called below can already use the
        // application context.
        AppUtil.appContext = getApplicationContext();
        // 全局异常捕获(保留系统默认 handler 链式调用)
        Thread.UncaughtExceptionHandler sysHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first and passed in, so the existing handler
        // chain is kept.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(sysHandler));
        EventTracker.appContext = getApplicationContext();
        // 极光推送初始化,按总开关恢复/停止推送,需要时后台注册
        if (!AppUtil.badgeEnabled) {
            try {
                JPushInterface.setDebugMode(false);
                JPushInterface.init(getApplicationContext());
                AppUtil.badgeEnabled = true;
                Context appCtx = getApplicationContext();
                if (AppUtil.badgeEnabled) {
                    Context ctx = appCtx.getApplicationContext();
                    try {
                        // sw_total defaults to true, so without a stored value push is resumed.
                        if (AppUtil.getPrefs(ctx).getBoolean("sw_total", true)) {
                            JPushInterface.resumePush(ctx);
                        } else {
                            JPushInterface.stopPush(ctx);
                        }
                    } catch (Throwable ignore) { }
                }
                Context regCtx = getApplicationContext();
                if (AppUtil.isPushRegisterDue(regCtx)) {
                    // Registration runs on a separately named thread, so onCreate does not wait
                    // for it.
                    new Thread(new PushSyncTask(regCtx, 3), "push-register").start();
                }
            } catch (Throwable ignore) { }
        }
        AppUtil.initApp(this);
        AppUtil.initAppServices(this);
        SecurityCheck.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
    }

    @Override public void attachBaseContext(Context base) {
        try {
            // 钳死 fontScale (0.85~1.30): 防字号撑爆或缩到看不见
            Configuration cfg = new Configuration(base.getResources().getConfiguration());
            float fs = cfg.fontScale;
            if (fs < 0.85f) fs = 0.85f;
            if (fs > 1.30f) fs = 1.30f;
            cfg.fontScale = fs;
            super.attachBaseContext(base.createConfigurationContext(cfg));
        } catch (Exception e) {
            // fallback: 用原始 base (字号走系统)
            super.attachBaseContext(base);
        }
    }

}
