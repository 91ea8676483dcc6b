package com.almevan.app;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Acts only while the owner is connecting and not closed. At any other time a new network is
 * ignored.
 */
public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {

  public final SseClient owner;

  public NetworkAvailableCallback(SseClient owner) {
    this.owner = owner;
  }

  @Override
  public final void onAvailable(Network network) {
    // When a network comes up, drop the current connection so it can be opened again.
    if (owner.connecting && !owner.closed) {
      // This flag is set before disconnect(), so it is already true when the dropped connection
      // fails.
      owner.started.set(true);
      try {
        if (owner.connection != null) {
          owner.connection.disconnect();
        }
      } catch (Throwable ignored) {
      }
    }
  }
}
