/*
 * Holds the user-info claims and maps each field to its JSON claim key for Gson. It passes them
 * between Android components as a Parcel: writeToParcel writes the fields and the protected
 * constructor reads them back in exactly the same order. CREATOR builds instances through that
 * constructor.
 */
package com.ixvoza.idsdk.id.userinfo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Parcelable form of the user-info claims; each field is bound by SerializedName to the claim key named in
 * it.
 */
class UserInfo : Parcelable {
    @SerializedName("sub")
    var sub: String? = null

    @SerializedName("phone_number")
    var phoneNumber: String? = null

    @SerializedName("phone_number_verified")
    var isPhoneNumberVerified = false

    @SerializedName("email_verified")
    var isEmailVerified = false

    @SerializedName("email")
    var email: String? = null

    protected constructor(parcel: Parcel) {
        sub = parcel.readString()
        phoneNumber = parcel.readString()
        // Booleans travel as single bytes, 1 for true and 0 for false; any nonzero byte read back
        // counts as true.
        isPhoneNumberVerified = parcel.readByte().toInt() != 0
        isEmailVerified = parcel.readByte().toInt() != 0
        email = parcel.readString()
    }

    /**
     * The write order (sub, phone, two flags, email) must mirror the constructor's read order, or
     * fields land in the wrong slots.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sub)
        dest.writeString(phoneNumber)
        dest.writeByte((if (isPhoneNumberVerified) 1 else 0).toByte())
        dest.writeByte((if (isEmailVerified) 1 else 0).toByte())
        dest.writeString(email)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
