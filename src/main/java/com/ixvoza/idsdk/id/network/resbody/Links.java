/*
 * Gson model of one link entry: href, method and rel describe the target, templated flags href as
 * a template, and data carries an InnerData payload with code, nonce and loas.
 */
package com.ixvoza.idsdk.id.network.resbody;

import com.google.gson.annotations.SerializedName;

public final class Links {

    @SerializedName("data")
    private InnerData data;

    /**
     * Headers has no fields, so nothing the server puts under headers is kept.
     */
    @SerializedName("headers")
    private Headers headers;

    @SerializedName("href")
    private String href;

    /**
     * JSON key templated maps to the field isTemplated; as a primitive boolean, an absent key
     * reads as false. The accessors are isTemplated and setTemplated.
     */
    @SerializedName("templated")
    private boolean isTemplated;

    @SerializedName("method")
    private String method;

    @SerializedName("rel")
    private String rel;

    public final InnerData getData() {
        return this.data;
    }

    public final Headers getHeaders() {
        return this.headers;
    }

    public final String getHref() {
        return this.href;
    }

    public final String getMethod() {
        return this.method;
    }

    public final String getRel() {
        return this.rel;
    }

    public final boolean isTemplated() {
        return this.isTemplated;
    }

    public final void setData(InnerData innerData) {
        this.data = innerData;
    }

    public final void setHeaders(Headers headers) {
        this.headers = headers;
    }

    public final void setHref(String href) {
        this.href = href;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setRel(String rel) {
        this.rel = rel;
    }

    public final void setTemplated(boolean isTemplated) {
        this.isTemplated = isTemplated;
    }
}
