package com.almevan.app;

/** The name AiAuthActivity's header and list use for AiAuthClickListener2 (2 back, 3 revoke all, 4 new form). */
public final class AiAuthActionListener extends AiAuthClickListener2 {
    public AiAuthActionListener(AiAuthActivity activity, int action) {
        super(activity, action);
    }
}
