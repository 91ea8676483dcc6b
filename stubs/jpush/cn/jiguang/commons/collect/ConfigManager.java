// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** Per-id collect configs, as the push service leaves them in the collector's preferences ("cfg_exp_" + id). */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public CollectConfig getConfig(int id) {
        long expire = PrefStore.getInstance().getLong("cfg_exp_" + id, -1L);
        return expire < 0 ? null : new CollectConfig(expire);
    }
}
