package com.almevan.app;

/**
 * The name some screens use for a MultiActionClickListener2 click (same first, second and mode).
 */
public final class EditClickListener extends MultiActionClickListener2 {
    public EditClickListener(Object first, Object second, int mode) {
        super(first, second, mode);
    }
}
