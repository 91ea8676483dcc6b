package com.almevan.app;

/** Told which trend chart point was selected. */
public interface OnPointSelectedListener {
    void onPointSelected(int index, long value);
}
