/*
 * Gson model of a response returning a URL together with a transaction id.
 */
package com.ixvoza.idsdk.id.network.resbody;

import com.google.gson.annotations.SerializedName;

public final class GetAuthUrlResponse {
    @SerializedName("sdkId-auth-trx-id")
    private String sdkIdAuthTransactionId;
    @SerializedName("url")
    private String url;

    public final String getSdkIdAuthTransactionId() {
        return this.sdkIdAuthTransactionId;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setSdkIdAuthTransactionId(final String sdkIdAuthTransactionId) {
        this.sdkIdAuthTransactionId = sdkIdAuthTransactionId;
    }

    public final void setUrl(final String url) {
        this.url = url;
    }
}
