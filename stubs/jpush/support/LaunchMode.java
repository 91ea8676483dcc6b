// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package support;

/** How the push core is brought up. */
public enum LaunchMode {
    NORMAL
}
