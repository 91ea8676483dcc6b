/*
 * Passes each of the three TextWatcher callbacks, with the same arguments, to one
 * MultiTextWatcher, so that watcher's mode decides what a text change does.
 */
package com.almevan.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

/** The name some screens use for MultiTextWatcher (1 chat typing, 3 profile nickname counter). */
public final class TextWatcherAdapter implements TextWatcher {
    public final MultiTextWatcher watcher;

    public TextWatcherAdapter(KeyEvent.Callback target, int mode) {
        // One wrapped watcher is built per adapter from the given target and mode, and every
        // callback below goes to this same instance.
        this.watcher = new MultiTextWatcher(target, mode);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        watcher.beforeTextChanged(s, start, count, after);
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        watcher.onTextChanged(s, start, before, count);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        watcher.afterTextChanged(s);
    }
}
