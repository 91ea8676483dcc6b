package com.almevan.app;

/** The name AiAuthActivity uses for AiAuthRevokeListener (0 picks an expiry, 1 asks to revoke one token). */
public final class AiAuthValueClickListener extends AiAuthRevokeListener {
    public AiAuthValueClickListener(AiAuthActivity activity, int value, Object data, int mode) {
        super(activity, value, data, mode);
    }
}
