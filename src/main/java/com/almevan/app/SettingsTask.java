package com.almevan.app;

/** The name the settings screen uses for ActionRunnable2 (0 cache size, 1 refresh the user, 2 check for an update). */
public final class SettingsTask extends ActionRunnable2 {
    public SettingsTask(SettingsActivity activity, int kind) {
        super(activity, kind);
    }
}
