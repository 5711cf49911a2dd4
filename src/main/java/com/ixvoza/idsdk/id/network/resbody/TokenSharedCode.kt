/*
 * Gson response model for a share-code exchange that can also travel between Android components as
 * a Parcelable. The outer object holds market, exchange type and target client id as strings, plus
 * a nested SharedCode with the code string, token type and two long values. The JSON key
 * "shareCode" maps to the property sharedCode at both levels. Each class writes its fields to a
 * Parcel in a fixed order, and its protected constructor reads them back in that same order.
 */
package com.ixvoza.idsdk.id.network.resbody

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class TokenSharedCode : Parcelable {


    @SerializedName("market")
    var market: String? = null

    @SerializedName("shareCode")
    var sharedCode: SharedCode? = null

    @SerializedName("exchangeType")
    var exchangeType: String? = null

    @SerializedName("targetClientId")
    var targetClientId: String? = null

    /**
     * Reads must follow the order writeToParcel uses (market, nested code, exchangeType,
     * targetClientId). Any reordering shifts every later field.
     */
    protected constructor(parcel: Parcel) {
        market = parcel.readString()
        // The class loader lets Parcel find SharedCode's CREATOR. A null nested object written by
        // writeParcelable is read back as null.
        sharedCode = parcel.readParcelable(SharedCode::class.java.classLoader)
        exchangeType = parcel.readString()
        targetClientId = parcel.readString()
    }

    class SharedCode : Parcelable {
        protected constructor(parcel: Parcel) {
            sharedCode = parcel.readString()
            tokenType = parcel.readString()
            // Both longs are read without a null marker. When the JSON omits them they stay 0.
            expiresIn = parcel.readLong()
            issuedAt = parcel.readLong()
        }

        @SerializedName("shareCode")
        var sharedCode: String? = null

        @SerializedName("tokenType")
        var tokenType: String? = null

        @SerializedName("expiresIn")
        var expiresIn: Long = 0

        @SerializedName("issuedAt")
        var issuedAt: Long = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(sharedCode)
            parcel.writeString(tokenType)
            parcel.writeLong(expiresIn)
            parcel.writeLong(issuedAt)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks up the static field named CREATOR to rebuild the object. Naming the
         * companion CREATOR exposes it under that name.
         */
        companion object CREATOR : Parcelable.Creator<SharedCode> {
            override fun createFromParcel(parcel: Parcel): SharedCode {
                return SharedCode(parcel)
            }

            override fun newArray(size: Int): Array<SharedCode?> {
                return arrayOfNulls(size)
            }
        }

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(market)
        parcel.writeParcelable(sharedCode, flags)
        parcel.writeString(exchangeType)
        parcel.writeString(targetClientId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TokenSharedCode> {
        override fun createFromParcel(parcel: Parcel): TokenSharedCode {
            return TokenSharedCode(parcel)
        }

        override fun newArray(size: Int): Array<TokenSharedCode?> {
            return arrayOfNulls(size)
        }
    }

}
