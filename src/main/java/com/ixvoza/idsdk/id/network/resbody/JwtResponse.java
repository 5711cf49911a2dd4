/*
 * Gson model of a response envelope with status, code, message, reason and context strings, a data
 * string and a list of Links. Each field is independent and may be null when its key is missing.
 * Because data is kept as a raw string, any structured content inside it must be parsed separately
 * by the caller.
 */
package com.ixvoza.idsdk.id.network.resbody;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class JwtResponse {
    @SerializedName("code")
    private String code;
    @SerializedName("context")
    private String context;
    /**
     * Typed as String, so Gson turns a number under data into text but fails if the server sends a
     * JSON object there instead of a string.
     */
    @SerializedName("data")
    private String data;
    /**
     * Same Links type as ErrorResponse, so success and error bodies expose follow-up links in the
     * same shape.
     */
    @SerializedName("links")
    private List<Links> links;
    @SerializedName("message")
    private String message;
    @SerializedName("reason")
    private String reason;
    @SerializedName("status")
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
