package com.ixvoza.idsdk.id.network.resbody;

/**
 * An HTTP reply's status code and message, as carried by BadStatusCodeException.
 */
public final class Response {
    private final int code;
    private final String message;

    public Response(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }
}
