/*
 * Checked exception that sets no message or cause, so getMessage() returns null; callers read the
 * failure from getResponse() instead.
 */
package com.ixvoza.idsdk.id.exceptions;

import com.ixvoza.idsdk.id.network.resbody.Response;

import org.jetbrains.annotations.NotNull;

public final class BadStatusCodeException extends Exception {

    @NotNull private final Response response;

    public BadStatusCodeException(@NotNull Response response) {
        this.response = response;
    }
    @NotNull public final Response getResponse() {
        return this.response;
    } 
}
