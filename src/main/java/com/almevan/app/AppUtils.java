package com.almevan.app;

/** The name that callers use for the app's utility class {@link UiHelper}. */
public abstract class AppUtils extends UiHelper {
}
