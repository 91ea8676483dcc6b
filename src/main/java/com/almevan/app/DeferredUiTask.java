package com.almevan.app;

/**
 * {@link BackgroundTask2} under the name the search, community and system message screens start it
 * by: mode 2 verifies a community, 7 runs a search's first page, any other marks a notice read.
 */
public final class DeferredUiTask extends BackgroundTask2 {

    public DeferredUiTask(Object target, int arg, Object payload, int mode) {
        super(target, arg, payload, mode);
    }

    public DeferredUiTask(Object target, Object payload, int arg, int mode) {
        super(target, payload, arg, mode);
    }
}
