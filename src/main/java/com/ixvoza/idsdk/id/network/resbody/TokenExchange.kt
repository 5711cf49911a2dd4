/*
 * Carries a token-exchange response, made of a market, an OAuth token, an exchange type and a
 * target client id. Gson maps these from the annotated keys, and the object moves between Android
 * components as a Parcelable. The parcel constructor and writeToParcel share one field order, with
 * the token nested as its own Parcelable between the market and the exchange type.
 */
package com.ixvoza.idsdk.id.network.resbody

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class TokenExchange() : Parcelable {

    /**
     * The service's market
     */
    @SerializedName("market")
    var market: String? = null

    /**
     * The OAuth token
     */
    @SerializedName("oauthToken")
    @get:JvmName("getoAuthToken")
    @set:JvmName("setoAuthToken")
    var oAuthToken: AccessTokenResponse.OAuthToken? = null

    /**
     * The service's exchange type
     */
    @SerializedName("exchange_type")
    var exchangeType: String? = null

    /**
     * The target client id
     */
    @SerializedName("target_client_id")
    var targetClientId: String? = null

    protected constructor(parcel: Parcel) : this() {
        market = parcel.readString()
        // The OAuthToken class loader lets the nested object's class be found while unparcelling;
        // this read must stay second to match writeToParcel.
        oAuthToken = parcel.readParcelable(AccessTokenResponse.OAuthToken::class.java.classLoader)
        exchangeType = parcel.readString()
        targetClientId = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(market)
        // Passes the caller's flags through to the nested token's own writing.
        dest.writeParcelable(oAuthToken, flags)
        dest.writeString(exchangeType)
        dest.writeString(targetClientId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TokenExchange> {
        override fun createFromParcel(parcel: Parcel): TokenExchange {
            return TokenExchange(parcel)
        }

        override fun newArray(size: Int): Array<TokenExchange?> {
            return arrayOfNulls(size)
        }
    }
}
