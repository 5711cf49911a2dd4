/*
 * Gson model of a small payload holding a redirect URI and a state string, both read as plain
 * strings with no URI parsing; absent keys leave them null.
 */
package com.ixvoza.idsdk.id.network.resbody;

import com.google.gson.annotations.SerializedName;

public final class Data {
    @SerializedName("redirectUri")
    private String redirectUri;
    @SerializedName("state")
    private String state;

    public final String getRedirectUri() {
        return this.redirectUri;
    }

    public final String getState() {
        return this.state;
    }

    public final void setRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public final void setState(final String state) {
        this.state = state;
    }
}
