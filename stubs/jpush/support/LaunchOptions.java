// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package support;

/** Options of a push core launch; only the defaults exist. */
public final class LaunchOptions {
}
