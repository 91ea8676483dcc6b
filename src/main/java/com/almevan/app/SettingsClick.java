package com.almevan.app;

/** The name the settings rows use for SettingsClickListener (same actions 0-7, others close). */
public final class SettingsClick extends SettingsClickListener {
    public SettingsClick(SettingsActivity activity, int action) {
        super(activity, action);
    }
}
