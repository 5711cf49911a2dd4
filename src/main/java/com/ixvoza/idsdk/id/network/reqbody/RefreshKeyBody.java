/*
 * Gson request body pairing a nonce with a refresh state string; both are plain fields filled
 * through setters before the object is serialized.
 */
package com.ixvoza.idsdk.id.network.reqbody;

import com.google.gson.annotations.SerializedName;

public final class RefreshKeyBody {

    @SerializedName("nonce")
    private String nonce;

    /**
     * Unlike the snake_case keys in the other request bodies, this key is camelCase, the same key
     * BiometricSymmetricKeyResponse reads refreshState from.
     */
    @SerializedName("refreshState")
    private String refreshState;

    public final String getNonce() {
        return nonce;
    }

    public final String getRefreshState() {
        return refreshState;
    }

    public final void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public final void setRefreshState(String refreshState) {
        this.refreshState = refreshState;
    }
}
