/*
 * Carries a failed API call's error code, HTTP status, and JSON body, headers and details. Every
 * missing value is normalised, so readers never get null back.
 */
package com.almevan.app;

import org.json.JSONObject;

public final class ApiException extends Exception {
    public final String errorCode;
    public final int httpStatus;
    public final JSONObject body;
    public final JSONObject headers;
    public final JSONObject details;

    public ApiException(String errorCode, String message, int httpStatus) {
        this(errorCode, message, httpStatus, null, null, null);
    }

    public ApiException(String errorCode, String message, int httpStatus,
                        JSONObject body, JSONObject headers, JSONObject details) {
        // A null or empty message falls back to a fixed default, so getMessage() is never empty. A
        // null error code becomes "UNKNOWN".
        super(message == null || message.length() == 0 ? "请求失败" : message);
        this.errorCode = errorCode == null ? "UNKNOWN" : errorCode;
        this.httpStatus = httpStatus;
        // Each null JSON part becomes a fresh empty object, so callers can use opt methods without
        // checking for null.
        this.body = body == null ? new JSONObject() : body;
        this.headers = headers == null ? new JSONObject() : headers;
        this.details = details == null ? new JSONObject() : details;
    }
}
