/*
 * Gson model of a biometric key response: an expiry for the keys, a list of LoaKeys entries, and a
 * refresh state with its own expiry. The object only stores what Gson reads, and the getters hand
 * back the stored list itself, so a caller that changes it changes what every other holder sees.
 */
package com.ixvoza.idsdk.id.network.resbody;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class BiometricSymmetricKeyResponse {
    /**
     * Primitive long, so a missing keyExpDate key reads as 0 rather than null; the value is kept
     * exactly as the server sends it, with no unit conversion.
     */
    @SerializedName("keyExpDate")
    private long keyExpDate;
    /**
     * Field name differs from the JSON key loaKeys; null, not an empty list, when that key is
     * absent.
     */
    @SerializedName("loaKeys")
    private List<LoaKeys> loaKeysList;
    @SerializedName("refreshState")
    private String refreshState;
    /**
     * Also a primitive long, so an absent refreshStateExpDate reads as 0.
     */
    @SerializedName("refreshStateExpDate")
    private long refreshStateExpDate;

    public final long getKeyExpDate() {
        return this.keyExpDate;
    }

    public final List<LoaKeys> getLoaKeysList() {
        return this.loaKeysList;
    }

    public final String getRefreshState() {
        return this.refreshState;
    }

    public final long getRefreshStateExpDate() {
        return this.refreshStateExpDate;
    }

    public final void setKeyExpDate(final long keyExpDate) {
        this.keyExpDate = keyExpDate;
    }

    public final void setLoaKeysList(final List<LoaKeys> loaKeysList) {
        this.loaKeysList = loaKeysList;
    }

    public final void setRefreshState(final String refreshState) {
        this.refreshState = refreshState;
    }

    public final void setRefreshStateExpDate(final long refreshStateExpDate) {
        this.refreshStateExpDate = refreshStateExpDate;
    }
}
