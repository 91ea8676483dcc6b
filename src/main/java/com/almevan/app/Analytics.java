package com.almevan.app;

/** The event tracker, under the name the lifecycle tracker, search and crash upload use. */
public abstract class Analytics extends EventTracker {
}
