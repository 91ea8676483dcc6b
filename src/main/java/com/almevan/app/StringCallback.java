/*
 * Callback pair that delivers either a string result or an error message.
 */
package com.almevan.app;

public interface StringCallback {
    void onSuccess(String html);
    void onError(String message);
}
