/*
 * Base for collectors that run on the task executor. Subclasses supply a tag, and the schedule
 * methods wrap the collector in a CollectTask. The task is either submitted at once or scheduled
 * after a delay that ScheduleConfig computes from the tag's policy and interval. Static helpers
 * keep per-tag timestamps in PrefStore under the tag plus a "_blt" or "_rlt" suffix, reading 0
 * when the value is absent or on error.
 */
package cn.jiguang.commons.collect;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class ScheduledCollector {
    public abstract String getTag();

    public abstract void setActive(boolean active);

    /**
     * Empty hook that subclasses may override.
     */
    public void onCollected(boolean force, JSONObject extra) {
    }

    private CollectTask buildTask(String str, boolean force, JSONObject extra) {
        return new CollectTask(this, str, extra, force);
    }

    /**
     * Not forced and no extra data. scheduleNow forces without extra data, and scheduleWithExtra
     * forces with extra data.
     */
    public final void schedule(TaskType taskType) {
        scheduleTask(taskType, false, null);
    }

    public final void scheduleWithExtra(TaskType taskType, JSONObject extra) {
        scheduleTask(taskType, true, extra);
    }

    public final void scheduleNow(TaskType taskType) {
        scheduleTask(taskType, true, null);
    }

    /**
     * Any exception from getTag or from building the task is logged, not thrown, so the caller
     * gets no sign that the collector was not queued.
     */
    private void scheduleTask(TaskType taskType, boolean force, JSONObject extra) {
        try {
            String tag = getTag();
            scheduleRunnable(tag, taskType, buildTask(tag, force, extra));
        } catch (Throwable th) {
            Log.w("JCommon", "schedule collect failed, err:" + th);
        }
    }

    /**
     * A computed delay of zero or less submits the task right away. A positive delay wraps it in a
     * DelayedTask and schedules it in milliseconds. Failures are only logged.
     */
    private void scheduleRunnable(String str, TaskType taskType, Runnable runnable) {
        try {
            ScheduleConfig.getInstance();
            int policy = ScheduleConfig.getPolicy(str);
            ScheduleConfig.getInstance();
            long interval = ScheduleConfig.getInterval(str);
            long delay = ScheduleConfig.getInstance().computeDelay(str, policy, interval);
            if (delay <= 0) {
                TaskExecutor.getInstance().submit(runnable, taskType);
            } else {
                TaskExecutor.getInstance().schedule(new DelayedTask(this, runnable, taskType), delay, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable th) {
            Log.w("JCommon", "schedule task failed, tag:" + str + ", err:" + th);
        }
    }

    /**
     * Records the current wall-clock time under the tag plus "_blt"; for example, tag "wifi"
     * writes key "wifi_blt".
     */
    public static void recordBizTime(String str) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            PrefStore.getInstance().putLong(str + "_blt", currentTimeMillis);
        } catch (Throwable th) {
            Log.w("JCommon", "record biz time failed: " + th);
        }
    }

    /**
     * A result of 0 means the time was never recorded or the read failed, and callers cannot tell
     * these apart.
     */
    public static long getLastBizTime(String str) {
        try {
            return PrefStore.getInstance().getLong(str + "_blt", 0L);
        } catch (Throwable th) {
            Log.w("JCommon", "get last biz time failed: " + th);
            return 0;
        }
    }

    public static void setLastReportTime(String str) {
        try {
            PrefStore.getInstance().putLong(str + "_rlt", System.currentTimeMillis());
        } catch (Throwable th) {
            Log.w("JCommon", "set last report time failed: " + th);
        }
    }

    /**
     * Reads the time stored by setLastReportTime under the tag plus "_rlt", with 0 when absent or
     * on error.
     */
    public static long getLastReportTime(String str) {
        try {
            return PrefStore.getInstance().getLong(str + "_rlt", 0L);
        } catch (Throwable th) {
            Log.w("JCommon", "get last report time failed: " + th);
            return 0;
        }
    }
}
