/*
 * IOException that keeps an HTTP status code, status message and response body separately. The
 * detail message joins them; for code 404, message "Not Found" and body "x", it reads "HTTP 404:
 * Not Found. Response: x".
 */
package com.tellalin.wearable.analytics;

import java.io.IOException;

class HTTPException extends IOException {
    private static final long serialVersionUID = -4424842392846116656L;

    private final int mCode;
    private final String mMessage;
    private final String mBody;

    HTTPException(int code, String message, String body) {
        super("HTTP " + code + ": " + message + ". Response: " + body);
        mCode = code;
        mMessage = message;
        mBody = body;
    }

    int code() {
        return mCode;
    }

    String message() {
        return mMessage;
    }

    String body() {
        return mBody;
    }
}
