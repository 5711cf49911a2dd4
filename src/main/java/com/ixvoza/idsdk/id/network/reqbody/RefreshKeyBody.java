package com.ixvoza.idsdk.id.network.reqbody;

import mg.c_2;

/**
 * Both values stay null until set. "refreshState" is the same key and type that
 * BiometricSymmetricKeyResponse carries.
 */
public final class RefreshKeyBody {

    @c_2("nonce")
    private String nonce;

    @c_2("refreshState")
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
