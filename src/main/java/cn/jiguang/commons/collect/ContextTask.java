/*
 * Runnable that does one of three things chosen by its action code. Code 0 initializes
 * CommandHandler, code 1 re-dispatches itself as action 2 onto a new single-thread executor, and
 * any other value calls Launcher.launch with default options and mode.
 */
package cn.jiguang.commons.collect;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import support.LaunchMode;
import support.LaunchOptions;
import support.Launcher;

public final class ContextTask implements Runnable {
    public final int action;
    public final Context context;

    public ContextTask(Context context, int i) {
        this.action = i;
        this.context = context;
    }

    @Override
    public final void run() {
        int i = this.action;
        if (i != 0) {
            // Action 1 does no work itself. The pool's zero core size and zero keep-alive let its
            // single thread end once the task finishes.
            if (i == 1) {
                // Re-dispatch as action 2 on a single-thread executor
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())
                        .execute(new ContextTask(this.context, 2));
            } else {
                LaunchOptions options = new LaunchOptions();
                LaunchMode mode = Launcher.DEFAULT_MODE;
                Launcher.launch(this.context, options, mode, false);
            }
        } else {
            CommandHandler.init(this.context);
        }
    }
}
