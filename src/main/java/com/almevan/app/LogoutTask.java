package com.almevan.app;

/** The name PersonalCenterActivity uses for PersonalCenterTask: 0 loads the profile, others delete the account. */
public final class LogoutTask extends PersonalCenterTask {
    public LogoutTask(PersonalCenterActivity activity, int type) {
        super(activity, type);
    }
}
