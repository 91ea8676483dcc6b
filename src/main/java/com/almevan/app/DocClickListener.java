package com.almevan.app;

import android.view.View;

/**
 * The document screen's back arrow (mode 0) and its "我知道了" button (mode 1): either closes it.
 */
public final class DocClickListener implements View.OnClickListener {
    public final DocActivity activity;
    public final int mode;

    public DocClickListener(DocActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.finish();
                return;
            default:
                this.activity.finish();
        }
    }
}
