/*
 * Counts the app's started activities and applies per-screen rules as activities are created and
 * started. onActivityStarted raises a counter kept on AlmevanApp and, when UiHelper.getToken
 * returns null, replaces any screen not on its list with LoginActivity. onActivityStopped lowers
 * the counter, and when it reaches zero it updates the badge and flushes analytics.
 * onActivityCreated records the screen name in UiHelper.pushToken, sets a window flag on some
 * screens and calls AlmevanApp.installOn. Start and stop calls share the counter, so it stays
 * meaningful only while they arrive in pairs.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final AlmevanApp app;

    public ActivityLifecycleTracker(AlmevanApp app) {
        this.app = app;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
            AlmevanApp app = this.app;
            // The counter is lowered only while it is positive, so a stop for an activity whose
            // start was skipped (because it was finishing) cannot push the counter below zero.
            if (AlmevanApp.getStartedCount(app) > 0) {
                AlmevanApp.setStartedCount(app, AlmevanApp.getStartedCount(app) - 1);
            }
            // This is checked after the decrement, so it fires when the last counted activity
            // stops, and also on any stop that arrives with the counter already at zero.
            if (AlmevanApp.getStartedCount(app) == 0) {
                UiHelper.updateBadge(app);
                try {
                    // Any failure from the flush is swallowed, so this lifecycle callback never
                    // throws because of it.
                    Analytics.flush();
                } catch (Throwable ignored) {
                }
            }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The name is stored before the window check, so pushToken is updated even for an activity
        // without a window.
        UiHelper.pushToken = activity.getClass().getSimpleName();
        if (activity.getWindow() != null) {
            // The match is on the end of the fully qualified class name, so a class in any package
            // whose name ends with one of these words also gets the flag.
            String name = activity.getClass().getName();
            // Block screenshots on screens with sensitive content
            if (name.endsWith("RealnameActivity") || name.endsWith("MerchantActivity") || name.endsWith("ChatActivity") || name.endsWith("SettingsActivity")) {
                activity.getWindow().setFlags(8192, 8192);
            }
        }
        // installOn runs for every created activity, whether or not the flag was set.
        AlmevanApp.installOn(this.app, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
            // Finishing activities are not counted and are never redirected.
            if (activity != null && !activity.isFinishing()) {
                AlmevanApp app = this.app;
                AlmevanApp.setStartedCount(app, AlmevanApp.getStartedCount(app) + 1);
            }
            if (activity == null || activity.isFinishing()) {
            } else {
                UiHelper.pushToken = activity.getClass().getSimpleName();
                // With no token, any screen outside the six listed names is sent to login;
                // LoginActivity is on the list, so the login screen never redirects to itself.
                if (UiHelper.getToken(activity) == null) {
                    String sn = activity.getClass().getSimpleName();
                    if (!"MainActivity".equals(sn) && !"HelpActivity".equals(sn) && !"MessagesActivity".equals(sn) && !"MeActivity".equals(sn) && !"LoginActivity".equals(sn) && !"DocActivity".equals(sn)) {
                        Intent i = new Intent(activity, LoginActivity.class);
                        i.addFlags(67108864);
                        activity.startActivity(i);
                        // The protected screen is finished right after login is started, so it is
                        // removed rather than left under the login screen.
                        activity.finish();
                    }
                }
            }
    }
}
