// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.content.Context;

/** Takes the context the collector works with. */
public final class CommandHandler {
    private CommandHandler() {
    }

    public static void init(Context context) {
        ContextHolder.setContext(context);
    }
}
