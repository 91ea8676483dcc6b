// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** Counts the collector's error codes in its preferences ("err_" + code), for the next report. */
public final class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(int code) {
        try {
            PrefStore prefs = PrefStore.getInstance();
            prefs.putLong("err_" + code, prefs.getLong("err_" + code, 0L) + 1);
        } catch (Throwable t) {
            Logger.warn("ErrorReporter", "report " + code + " failed: " + t);
        }
    }
}
