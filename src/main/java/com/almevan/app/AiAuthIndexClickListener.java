package com.almevan.app;

import android.view.View;

/** A scope card on the new-authorization form: ActivityClickListener2 mode 0 with the card's index. */
public final class AiAuthIndexClickListener implements View.OnClickListener {
    public final AiAuthActivity activity;
    public final int index;
    public final int mode;

    public AiAuthIndexClickListener(AiAuthActivity activity, int index, int mode) {
        this.activity = activity;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        new ActivityClickListener2(activity, index, mode).onClick(view);
    }
}
