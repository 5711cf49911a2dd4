/*
 * Carries the outcome of an SDK operation as one object that Gson can fill from JSON and Android
 * can pass between components as a Parcelable. Status fields such as code, apiCode, message and
 * reason sit beside optional payloads like the access token, user info and token exchange data.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them, and
 * CREATOR hands that constructor to the framework.
 */
package com.ixvoza.idsdk.id.utils

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.ixvoza.idsdk.id.accesstoken.AccessToken
import com.ixvoza.idsdk.id.network.resbody.AuthorizationDetails
import com.ixvoza.idsdk.id.network.resbody.TokenExchange
import com.ixvoza.idsdk.id.network.resbody.TokenSharedCode
import com.ixvoza.idsdk.id.userinfo.UserInfo

class Result : Parcelable {
    @JvmField
    @SerializedName(value = "code")
    var code = 0

    @SerializedName(value = "apiCode")
    private var apiCode = 0

    @SerializedName(value = "count")
    private var count = 0

    @JvmField
    @SerializedName(value = "message")
    var message: String? = null

    @SerializedName(value = "data")
    var data: String? = null

    @SerializedName("url")
    var url: String? = null

    @JvmField
    @SerializedName("accessToken")
    var accessToken: AccessToken? = null

    @SerializedName(value = "responseCode")
    private var responseCode: String? = null

    @SerializedName(value = "status")
    private var status: String? = null

    @SerializedName("reason")
    var reason: String? = null

    @SerializedName("authorizationDetails")
    private var authorizationDetails: AuthorizationDetails? = null

    @SerializedName("userinfo")
    var userInfo: UserInfo? = null
    /**
     * Without a SerializedName, Gson maps this field and tokenSharedCode by their field names.
     */
    var tokenExchange: TokenExchange? = null
    @JvmField
    var tokenSharedCode: TokenSharedCode? = null

    constructor() {}

    /**
     * Read order must match writeToParcel field for field; adding a field to only one side shifts
     * every later value and corrupts the result.
     */
    protected constructor(`in`: Parcel) {
        code = `in`.readInt()
        apiCode = `in`.readInt()
        count = `in`.readInt()
        message = `in`.readString()
        data = `in`.readString()
        url = `in`.readString()
        accessToken = `in`.readParcelable(AccessToken::class.java.classLoader)
        responseCode = `in`.readString()
        status = `in`.readString()
        reason = `in`.readString()
        authorizationDetails = `in`.readParcelable(AuthorizationDetails::class.java.classLoader)
        userInfo = `in`.readParcelable(UserInfo::class.java.classLoader)
        tokenExchange = `in`.readParcelable(TokenExchange::class.java.classLoader)
        tokenSharedCode = `in`.readParcelable(TokenSharedCode::class.java.classLoader)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(code)
        parcel.writeInt(apiCode)
        parcel.writeInt(count)
        parcel.writeString(message)
        parcel.writeString(data)
        parcel.writeString(url)
        parcel.writeParcelable(accessToken, i)
        parcel.writeString(responseCode)
        parcel.writeString(status)
        parcel.writeString(reason)
        parcel.writeParcelable(authorizationDetails, i)
        parcel.writeParcelable(userInfo, i)
        parcel.writeParcelable(tokenExchange, i)
        parcel.writeParcelable(tokenSharedCode, i)
    }

    /**
     * Only code, apiCode and message appear, so tokens and user data are not included in the text.
     */
    override fun toString(): String {
        return "Result code: '$code', apiCode: '$apiCode', message: '$message'"
    }

    /**
     * Android looks up a static CREATOR to rebuild a Result from a Parcel, and naming the
     * companion CREATOR provides it.
     */
    companion object CREATOR : Parcelable.Creator<Result> {
        override fun createFromParcel(parcel: Parcel): Result {
            return Result(parcel)
        }

        override fun newArray(size: Int): Array<Result?> {
            return arrayOfNulls(size)
        }
    }
}
