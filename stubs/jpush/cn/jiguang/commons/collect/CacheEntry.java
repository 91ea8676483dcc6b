// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import org.json.JSONObject;

/** One cached value with its lifetime: valid while now is before updateTime + expireTime. */
public final class CacheEntry {
    public Object value;
    public long expireTime;
    public long updateTime;

    public CacheEntry(Object value, long expireTime, long updateTime) {
        update(value, expireTime, updateTime);
    }

    public void update(Object value, long expireTime, long updateTime) {
        this.value = value;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
    }

    public boolean isValid() {
        return System.currentTimeMillis() - updateTime < expireTime;
    }

    public Object getValue() {
        return value;
    }

    public String toMetaJson() {
        try {
            return new JSONObject().put("exp", expireTime).put("ut", updateTime).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public String toJson() {
        try {
            return new JSONObject(toMetaJson()).put("v", value == null ? JSONObject.NULL : String.valueOf(value)).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static CacheEntry parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        return new CacheEntry(o.isNull("v") ? null : o.optString("v", null), o.getLong("exp"), o.getLong("ut"));
    }
}
