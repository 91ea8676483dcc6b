package com.almevan.app;

/**
 * The name the conversation rows use for a MultiActionClickListener2 click (same first, second and
 * mode).
 */
public final class RowClickListener extends MultiActionClickListener2 {
    public RowClickListener(Object first, Object second, int mode) {
        super(first, second, mode);
    }
}
