/*
 * Plain holder for one Wi-Fi observation with a timestamp; toString formats every field for
 * logging.
 */
package cn.jiguang.commons.collect;

import support.TextBuilder;

public final class LocationWifiInfo {
    /**
     * Fields are public and set directly by callers, with no validation.
     */
    public long time;
    public String ssid;
    public String state;
    public int level;
    public String macAddress;

    @Override
    public final String toString() {
        return TextBuilder.finish(new StringBuilder("JLocationWifiInfo{time=").append(this.time).append(", ssid='").append(this.ssid)
                .append("', state='").append(this.state).append("', level=").append(this.level).append(", macAddress='"), this.macAddress, "'}");
    }
}
