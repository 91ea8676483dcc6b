/*
 * Manages a streamed connection for a URL and keeps the listener that results go to. connect()
 * returns early while an attempt is in progress or after disconnect(). Otherwise it registers a
 * network callback for internet-capable networks, at most once per poller, and starts
 * ActionRunnable4 on a thread named "sse". disconnect() sets closed, unregisters that callback and
 * drops the HTTP connection. fetchTicket posts to the ticket endpoint and gives back the ticket
 * string.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ConversationPoller {
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Context appContext;
    public final String url;
    public final JsonResultCallback listener;

    /**
     * Volatile so that writes made on one thread are visible to the others.
     */
    public volatile HttpURLConnection connection;
    public volatile boolean connecting = false;
    public volatile boolean closed = false;
    public NetworkAvailableCallback networkCallback;

    public final AtomicBoolean started = new AtomicBoolean(false);

    public volatile int retryCount = 0;

    public ConversationPoller(Activity activity, String url, JsonResultCallback listener) {
        // Only the application context is kept, so the poller holds no reference to the Activity.
        this.appContext = activity.getApplicationContext();
        this.url = url;
        this.listener = listener;
    }

    /**
     * 从 REST 拿一张 SSE 票据，失败时返回空串。
     */
    public static String fetchTicket(ConversationPoller poller) {
        try {
            JSONObject body = ApiClient.getInstance(poller.appContext).post("/api/stream/ticket", new JSONObject());
            // A response without a ticket field also yields the empty string, the same value as a
            // failure.
            return body.optString("ticket", "");
        } catch (Throwable t) {
            Log.w("SseClient", "fetchTicket failed: " + t);
            return "";
        }
    }

    public final void disconnect() {
        // Set first, so any connect() call made during teardown returns at once.
        closed = true;
        connecting = false;
        if (appContext != null && networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {
            }
            // Cleared so that a later registration in connect() creates a new callback.
            networkCallback = null;
        }
        try {
            if (connection != null) connection.disconnect();
        } catch (Throwable ignored) {
        }
        connection = null;
    }

    public final void connect() {
        if (closed || connecting) return;
        connecting = true;
        // On any registration failure the field is reset to null, so the next connect() tries
        // again.
        if (appContext != null && networkCallback == null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    networkCallback = new NetworkAvailableCallback((SseClient) this);
                    NetworkRequest request = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    cm.registerNetworkCallback(request, networkCallback);
                }
            } catch (Throwable ignored) {
                networkCallback = null;
            }
        }

        // The thread starts even when the network callback could not be registered.
        new Thread(new ActionRunnable4(26, this), "sse").start();
    }
}
