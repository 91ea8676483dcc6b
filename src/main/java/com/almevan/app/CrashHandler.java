/*
 * Wraps the previous uncaught-exception handler. On a crash it snapshots the push token and stack
 * trace for an ActionRunnable on a fresh thread, calls AppUtil.reportCrash, and then delegates.
 * Each reporting step has its own try block, so one failing does not skip the next.
 */
package com.almevan.app;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(final Thread t, final Throwable e) {
        try {
            // Send the crash report in the background; failures here must not
            // stop the default handler from running.
            final String tokenSnapshot = AppUtil.pushToken;
            final String stackTrace = AppUtil.stackTraceOf(e);
            new Thread(new ActionRunnable("crash", tokenSnapshot, e, stackTrace, 1)).start();
        } catch (Throwable ignored) { }
        try { AppUtil.reportCrash(e); } catch (Throwable ignored) { }
        // Chaining keeps the platform's normal crash behavior; with no previous handler the method
        // just returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
