/*
 * Gson model of an error body with error and description strings, a transactionId, and a list of
 * Links whose entries can carry an InnerData payload. Gson leaves absent keys unset, so every
 * field may be null, and callers walking links must allow for a null list as well as an empty one.
 */
package com.ixvoza.idsdk.id.network.resbody;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ErrorResponse {
    @SerializedName("description")
    private String description;
    @SerializedName("error")
    private String error;
    @SerializedName("links")
    private List<Links> links;
    @SerializedName("transactionId")
    private String transactionId;

    public final String getDescription() {
        return this.description;
    }

    public final String getError() {
        return this.error;
    }

    public final List<Links> getLinks() {
        return this.links;
    }

    public final String getTransactionId() {
        return this.transactionId;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    public final void setError(final String error) {
        this.error = error;
    }

    public final void setLinks(final List<Links> links) {
        this.links = links;
    }

    public final void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }
}
