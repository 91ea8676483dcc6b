package com.almevan.app;

/**
 * The name the pin page uses for PinFetchTask: type 0 loads the past pins, other types the user's
 * own requests.
 */
public final class PinListLoader extends PinFetchTask {
    public PinListLoader(PinActivity activity, boolean refresh, int type) {
        super(activity, refresh, type);
    }
}
