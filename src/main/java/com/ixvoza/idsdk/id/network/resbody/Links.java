package com.ixvoza.idsdk.id.network.resbody;

import mg.c_2;

/**
 * This class reuses the key "data" with the type InnerData. isTemplated is a primitive and reads
 * as false when never set.
 */
public final class Links {

    @c_2("data")
    private InnerData data;

    @c_2("headers")
    private Headers headers;

    @c_2("href")
    private String href;

    /**
     * The key is "templated" but the field is isTemplated. The matching getter is isTemplated()
     * rather than a get-prefixed name.
     */
    @c_2("templated")
    private boolean isTemplated;

    @c_2("method")
    private String method;

    @c_2("rel")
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
