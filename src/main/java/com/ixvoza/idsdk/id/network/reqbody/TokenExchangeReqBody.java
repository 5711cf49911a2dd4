/*
 * Gson request body for a token exchange call, holding four independent strings: an access token,
 * an exchange type, a market and a target client id. No field is checked or defaulted, so a setter
 * left uncalled leaves its field null, and whether that null appears in the JSON depends on how
 * the Gson instance in use treats nulls.
 */
package com.ixvoza.idsdk.id.network.reqbody;

import com.google.gson.annotations.SerializedName;

public final class TokenExchangeReqBody {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("exchange_type")
    private String exchangeType;
    @SerializedName("market")
    private String market;
    @SerializedName("target_client_id")
    private String targetClientId;

    public final String getAccessToken() {
        return this.accessToken;
    }

    public final String getExchangeType() {
        return this.exchangeType;
    }

    public final String getMarket() {
        return this.market;
    }

    public final String getTargetClientId() {
        return this.targetClientId;
    }

    public final void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public final void setExchangeType(final String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public final void setMarket(final String market) {
        this.market = market;
    }

    public final void setTargetClientId(final String targetClientId) {
        this.targetClientId = targetClientId;
    }
}
