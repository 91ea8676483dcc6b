/*
 * Holds process-wide statics: a Handler on the main looper and a SimpleTaskRunnable built with 3.
 * Each is also exposed under a second name that refers to the same object.
 */
package com.almevan.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class AppGlobals {
	public static final Handler mainHandler;
	public static final SimpleTaskRunnable taskQueue;
	public static final Handler handler;
	public static final SimpleTaskRunnable task;
	public static volatile boolean running;
	public static Context appContext;
	static {
		mainHandler = new Handler(Looper.getMainLooper());
		taskQueue = new SimpleTaskRunnable(3);
		handler = mainHandler;
		task = taskQueue;
	}
}
