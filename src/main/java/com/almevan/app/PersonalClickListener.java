package com.almevan.app;

/** The name the personal center rows use for PersonalCenterClickListener (same actions 0-8). */
public final class PersonalClickListener extends PersonalCenterClickListener {
    public PersonalClickListener(PersonalCenterActivity activity, int action) {
        super(activity, action);
    }
}
