// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** The queue a collect task runs on. */
public enum TaskType {
    DEVICE_INFO
}
