package com.almevan.app;

/** The location report loop's flag, handler and task, as PushSyncTask names them. */
public abstract class LocationUploader extends AppGlobals {
}
