/*
 * Holds one ARP table row as public string fields (IP, MAC, device, state, hardware type, flags)
 * and renders them as a braced key='value' text for logging.
 */
package cn.jiguang.commons.collect;

import text.StringUtil;

public final class ArpInfo {
    public String ip;
    public String mac;
    public String device;
    public String state;
    public String hwType;
    public String flags;

    @Override
    public final String toString() {
        return StringUtil.build((new StringBuilder("ArpInfo{ip='")).append(this.ip).append("', mac='").append(this.mac).append("', device='").append(this.device).append("', state='").append(this.state).append("', hwType='").append(this.hwType).append("', flags='"), this.flags, "'}");
    }
}
