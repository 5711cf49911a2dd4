package com.ixvoza.idsdk.id.accesstoken

import android.os.Parcel
import android.os.Parcelable

/**
 * The token handed to the host app in a Result; its field names are the JSON keys the bridge sends.
 */
class AccessToken(
    var accessToken: String?,
    var tokenType: String?,
    var sub: String?,
    var acr: String?,
    var loginType: String?
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(tokenType)
        parcel.writeString(sub)
        parcel.writeString(acr)
        parcel.writeString(loginType)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AccessToken> {
        override fun createFromParcel(parcel: Parcel): AccessToken = AccessToken(parcel)

        override fun newArray(size: Int): Array<AccessToken?> = arrayOfNulls(size)
    }
}
