package com.almevan.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Text watcher of the publish form, by kind: 0 the title counter, 1 the description counter, any
 * other kind the price placeholder, shown only while the price is empty.
 */
public final class TextChangeWatcher implements TextWatcher {
    public final int kind;
    public final PublishActivity activity;

    public TextChangeWatcher(PublishActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (this.kind) {
            case 0:
                if (this.activity.titleCounter != null) {
                    // Must stay in line with the 20-character filter on the title.
                    this.activity.titleCounter.setText((s == null ? 0 : s.length()) + " / 20");
                }
                return;
            case 1:
                this.activity.updateDescriptionCounter();
                return;
            default:
                // Free mode keeps its own hint text visible over the disabled input.
                if (this.activity.priceHint != null && !this.activity.freeShipping) {
                    this.activity.priceHint.setVisibility(s == null || s.length() == 0 ? View.VISIBLE : View.GONE);
                }
                return;
        }
    }
}
