package com.almevan.app;

/** What a trend chart runs once its snap animation has ended. */
public interface TrendAnimatorListener2 extends Runnable {
}
