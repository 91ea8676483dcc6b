package com.almevan.app;

/**
 * The name most callers use for DeferredTask: the same (owner, payload, kind) runnable. target is
 * the owner again, under the name the photo-grid results read it by.
 */
public final class UiTask3 extends DeferredTask {
    public final Object target;

    public UiTask3(Object owner, Object payload, int kind) {
        super(owner, payload, kind);
        this.target = owner;
    }
}
