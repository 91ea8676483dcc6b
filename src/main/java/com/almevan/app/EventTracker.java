/*
 * Buffers analytics events in a shared static queue and sends them in batches on background
 * threads. track builds a JSON event with a name, optional props and a UTC timestamp, then queues
 * it under lock. It flushes at once when 10 events are waiting and otherwise posts flushTask on
 * the main looper to run after 30 seconds. flush moves up to 20 events into a batch, reposts
 * itself while events remain, and hands the batch to ActionRunnable4. Nothing is recorded until
 * appContext is set.
 */
package com.almevan.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class EventTracker {
    private static final int BATCH_MAX = 20;
    private static final int FLUSH_DELAY_MS = 30000;
    private static final int FLUSH_THRESHOLD = 10;
    private static final int QUEUE_CAPACITY = 200;
	public static Context appContext;
	/**
	 * Guarded by lock and capped at QUEUE_CAPACITY, so it never holds more than 200 events.
	 */
	public static final ArrayList pendingEvents = new ArrayList();
	public static final Handler handler = new Handler(Looper.getMainLooper());
	public static final java.lang.Object lock = new java.lang.Object();
	public static final Runnable flushTask = new SimpleTaskRunnable(4);
	/**
	 * True while a delayed flushTask is posted; it is read and written only under lock, so at most
	 * one delayed flush is pending.
	 */
	public static boolean flushScheduled;

	/**
	 * Every failure, JSON errors included, is caught below, so tracking never throws to the
	 * caller.
	 */
	public static void track(String eventName, JSONObject props) {
		try {
			if (appContext == null) {
				return;
			}
			if (eventName == null || eventName.length() == 0) {
				return;
			}
			if (!AppUtil.isLoggedIn(appContext)) {
				return;
			}
			JSONObject event = new JSONObject();
			event.put("name", eventName);
			if (props != null && props.length() > 0) {
				event.put("props", props);
			}
			String occurredAt = currentTimestamp();
			event.put("occurred_at", occurredAt);
			int size;
			synchronized (lock) {
				// Events beyond the queue capacity are dropped
				if (pendingEvents.size() >= QUEUE_CAPACITY) {
					return;
				}
				pendingEvents.add(event);
				size = pendingEvents.size();
			}
			// The size was read under lock, but flush runs outside it because flush takes the lock
			// itself.
			if (size >= FLUSH_THRESHOLD) {
				flush();
				return;
			}
			synchronized (lock) {
				if (!flushScheduled) {
					flushScheduled = true;
					handler.postDelayed(flushTask, FLUSH_DELAY_MS);
				}
			}
			return;
		} catch (Throwable throwable) {
		}
	}

	public static void flush() {
		ArrayList batch = new ArrayList();
		boolean hasRemaining = false;
		synchronized (lock) {
			if (pendingEvents.isEmpty()) {
				handler.removeCallbacks(flushTask);
				flushScheduled = false;
				return;
			}
			// With 25 events pending, 20 are sent, 5 stay queued, and a new flush is posted 30
			// seconds later.
			int take = Math.min(BATCH_MAX, pendingEvents.size());
			for (int index = 0; index < take; index++) {
				JSONObject event = (JSONObject) pendingEvents.remove(0);
				batch.add(event);
			}
			hasRemaining = !pendingEvents.isEmpty();
			handler.removeCallbacks(flushTask);
			flushScheduled = hasRemaining;
			if (hasRemaining) {
				handler.postDelayed(flushTask, FLUSH_DELAY_MS);
			}
		}
		// The batch is sent on a new thread after the lock is released, so the main thread does
		// not wait on it.
		new Thread(new ActionRunnable4(29, batch)).start();
	}

	public static String currentTimestamp() {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			java.util.TimeZone utc = java.util.TimeZone.getTimeZone("UTC");
			format.setTimeZone(utc);
			Date now = new Date();
			return format.format(now);
		} catch (Throwable throwable) {
			return "";
		}
	}
}
