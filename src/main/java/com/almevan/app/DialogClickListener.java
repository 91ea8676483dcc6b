/*
 * One dialog-button handler shared by several screens. mode picks the action, and target is cast
 * to the type that mode expects. The actions start a background task, record the chosen index,
 * open an activity or a URL, or finish the app and kill its process. A target of the wrong type
 * fails with ClassCastException only when the button is clicked.
 */
package com.almevan.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickListener(int mode, Object target) { this.mode = mode; this.target = target; }

    /**
     * w is the button or item index supplied by the dialog, and only mode 2 reads it.
     */
    @Override public final void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0 -> new Thread(new BoardDetailTask((BoardDetailActivity) target, 0)).start();
            case 1 -> new Thread(new UiTaskRunnable(21, this)).start();
            // Mode 2 stores the selected index in a one-element array owned by the caller.
            case 2 -> ((int[]) target)[0] = w;
            case 3 -> {
                HistoryActivity a = (HistoryActivity) target;
                // pendingReload stops a second reload thread from starting while one is pending,
                // and nothing here clears it.
                if (a.pendingReload) return;
                a.pendingReload = true;
                new Thread(new TaskRunnable(14, a)).start();
            }
            case 4 -> {
                DeferredTask me = (DeferredTask) target;
                ((PublishActivity) ((UiTask3) me.owner).owner).startActivity(new Intent((PublishActivity) ((UiTask3) me.owner).owner, RealnameActivity.class));
            }
            case 5 -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.baseUrl + "/"));
                    // NEW_TASK lets the view intent start from a context that is not an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((PushRegistrationTask) target).context.startActivity(i);
                } catch (Throwable ignored) {}
            }
            case 6 -> {
                VersionCheckTask me = (VersionCheckTask) target;
                // Opens the task's message as a URL through the payload's context, and any launch
                // failure is ignored.
                try { ((ActionRunnable2) me.payload).context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(me.message))); } catch (Exception ignored) {}
            }
            // Any mode above 6 finishes MainActivity and then kills the app's own process.
            default -> {
                MainActivity a = (MainActivity) target;
                a.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
}
