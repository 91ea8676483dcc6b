// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import org.json.JSONObject;

/** One collect run for a collector: records the time and hands the extra to onCollected. */
public final class CollectTask implements Runnable {
    private final ScheduledCollector collector;
    private final String tag;
    private final JSONObject extra;
    private final boolean force;

    public CollectTask(ScheduledCollector collector, String tag, JSONObject extra, boolean force) {
        this.collector = collector;
        this.tag = tag;
        this.extra = extra;
        this.force = force;
    }

    @Override
    public void run() {
        collector.setActive(true);
        try {
            collector.onCollected(force, extra);
            ScheduledCollector.recordBizTime(tag);
        } finally {
            collector.setActive(false);
        }
    }
}
