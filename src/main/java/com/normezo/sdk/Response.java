/*
 * Carries the outcome of one HTTP exchange from a transport: the status code (0 when none was
 * received), the raw body and a success flag. These start out as no body, false and 0.
 */
package com.normezo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

final class Response {
    private byte[] body;
    private boolean success;
    private int statusCode;

    Response() {
        body = null;
        success = false;
        statusCode = 0;
    }

    int getStatusCode() {
        return statusCode;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    byte[] getBody() {
        return body;
    }

    boolean isSuccess() {
        return success;
    }

    boolean hasBody() {
        return body != null && body.length != 0;
    }

    /**
     * Decodes the body with the platform's default charset; a missing or zero-length body gives
     * null rather than an exception.
     */
    JSONObject getJson() throws JSONException {
        if(!hasBody()) return null;

        return new JSONObject(new String(getBody()));
    }
}
