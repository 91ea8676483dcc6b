// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/**
 * When a collector runs: policy 0 runs at once, policy 1 waits until interval has passed since its
 * last run. Policy and interval come from the collector's preferences ("_pol", "_itv" after the tag).
 */
public final class ScheduleConfig {
    private static final ScheduleConfig INSTANCE = new ScheduleConfig();

    public static ScheduleConfig getInstance() {
        return INSTANCE;
    }

    public static int getPolicy(String tag) {
        return (int) PrefStore.getInstance().getLong(tag + "_pol", 0L);
    }

    public static long getInterval(String tag) {
        return PrefStore.getInstance().getLong(tag + "_itv", 0L);
    }

    public long computeDelay(String tag, int policy, long interval) {
        if (policy == 0 || interval <= 0) return 0;
        return ScheduledCollector.getLastBizTime(tag) + interval - System.currentTimeMillis();
    }
}
