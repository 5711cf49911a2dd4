/*
 * Gson request body wrapping a single string under the JSON key data, sent exactly as set.
 */
package com.ixvoza.idsdk.id.network.reqbody;

import com.google.gson.annotations.SerializedName;

public final class DataRequestBody {
    @SerializedName("data")
    private String data;

    public final String getData() {
        return this.data;
    }

    public final void setData(String data) {
        this.data = data;
    }
}
