/*
 * Dispatches the history screen's buttons by mode: confirm and then clear, close, return to the
 * main screen, or reload.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

public final class HistoryClickListener implements View.OnClickListener {
    public final int mode;
    public final HistoryActivity activity;

    public HistoryClickListener(HistoryActivity historyactivity, int i) {
        mode = i;
        activity = historyactivity;
    }

    @Override
    public final void onClick(View view) {
        final int i = mode;
        final HistoryActivity historyactivity = activity;
        switch (i) {
            case 0: /* '\0' */
            {
                (new AlertDialog.Builder(historyactivity)).setTitle("\u6E05\u7A7A\u6D4F\u89C8\u8DB3\u8FF9\uFF1F").setMessage("\u53EA\u5220\u9664\u672C\u8D26\u53F7\u7684\u5386\u53F2\u8BB0\u5F55\uFF0C\u4E0D\u5F71\u54CD\u5185\u5BB9\u672C\u8EAB").setNegativeButton("\u53D6\u6D88", null).setPositiveButton("\u6E05\u7A7A", new DialogClickListener(3, historyactivity)).show();
                break;
            }
            case 2: // '\002'
            {
                // Opens MainActivity with an extra intent flag, then finishes this screen so it
                // does not stay in the back stack.
                Intent intent = new Intent(historyactivity, com.almevan.app.MainActivity.class);
                intent.addFlags(0x20000);
                historyactivity.startActivity(intent);
                historyactivity.finish();
                break;
            }
            case 1: // '\001'
            {
                historyactivity.finish();
                break;
            }
            default:
            {
                // Any other mode reloads the list, passing false to loadHistory.
                historyactivity.loadHistory(false);
                break;
            }
        }
    }
}
