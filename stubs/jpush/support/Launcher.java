// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package support;

import android.content.Context;

import cn.jiguang.commons.collect.CommandHandler;

/** Brings up the push core: the collector gets its context, and the push service is started. */
public final class Launcher {
    public static final LaunchMode DEFAULT_MODE = LaunchMode.NORMAL;

    private Launcher() {
    }

    public static void launch(Context context, LaunchOptions options, LaunchMode mode, boolean foreground) {
        CommandHandler.init(context);
        cn.jpush.android.api.JPushInterface.init(context);
    }
}
