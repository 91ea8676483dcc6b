package com.almevan.app;

/**
 * The name the pin page uses for PinLoadTask: mode 0 loads the request being edited, other modes
 * load the community name.
 */
public final class PinActivityTask extends PinLoadTask {
    public PinActivityTask(PinActivity activity, int mode) {
        super(activity, mode);
    }
}
