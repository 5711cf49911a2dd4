/*
 * Gson model of the data object nested in a Links entry: a code, a nonce, and loas, a list of
 * string lists.
 */
package com.ixvoza.idsdk.id.network.resbody;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class InnerData {
    @SerializedName("code")
    private String code;
    @SerializedName("loas")
    private List<? extends List<String>> loas;
    @SerializedName("nonce")
    private String nonce;

    public final String getCode() {
        return this.code;
    }

    /**
     * Casts through the raw List to drop the wildcard; no copy is made, so adding to the returned
     * list writes into the stored one, and a null field returns null.
     */
    public final List<List<String>> getLoas() {
        return (List<List<String>>) (List) this.loas;
    }

    public final String getNonce() {
        return this.nonce;
    }

    public final void setCode(final String code) {
        this.code = code;
    }

    public final void setLoas(final List<? extends List<String>> loas) {
        this.loas = loas;
    }

    public final void setNonce(final String nonce) {
        this.nonce = nonce;
    }
}
