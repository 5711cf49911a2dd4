package com.ixvoza.idsdk.id.network.resbody;

import java.util.List;

import mg.c_2;

/**
 * All seven fields are Strings or a list and stay null until set. Here "data" is a raw String,
 * while Links holds "data" as a structured InnerData.
 */
public final class JwtResponse {
    @c_2("code")
    private String code;
    @c_2("context")
    private String context;
    @c_2("data")
    private String data;
    @c_2("links")
    private List<Links> links;
    @c_2("message")
    private String message;
    @c_2("reason")
    private String reason;
    @c_2("status")
    private String status;

    public final String getCode() {
        return this.code;
    }

    public final String getContext() {
        return this.context;
    }

    public final String getData() {
        return this.data;
    }

    public final List<Links> getLinks() {
        return this.links;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getReason() {
        return this.reason;
    }

    public final String getStatus() {
        return this.status;
    }

    public final void setCode(final String code) {
        this.code = code;
    }

    public final void setContext(final String context) {
        this.context = context;
    }

    public final void setData(final String data) {
        this.data = data;
    }

    public final void setLinks(final List<Links> links) {
        this.links = links;
    }

    public final void setMessage(final String message) {
        this.message = message;
    }

    public final void setReason(final String reason) {
        this.reason = reason;
    }

    public final void setStatus(final String status) {
        this.status = status;
    }
}
