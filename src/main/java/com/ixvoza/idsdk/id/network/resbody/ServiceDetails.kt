package com.ixvoza.idsdk.id.network.resbody

import android.os.Parcel
import android.os.Parcelable

import mg.c_2

/**
 * @suppress
 */
class ServiceDetails() : Parcelable {
    /**
     * The service's client description
     */
    @c_2("client_description")
    var clientDescription: String? = null

    /**
     * The service's client name
     */
    @c_2("client_name")
    var clientName: String? = null

    /**
     * The service's logo uri
     */
    @c_2("logo_uri")
    var logoUri: String? = null

    /**
     * The service's policy uri
     */
    @c_2("policy_uri")
    var policyUri: String? = null

    /**
     * The service's tos uri
     */
    @c_2("tos_uri")
    var tosUri: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so reordering either side shifts every value into the wrong property. Null strings
     * come back as null.
     */
    protected constructor(parcel: Parcel) : this() {
        clientDescription = parcel.readString()
        clientName = parcel.readString()
        logoUri = parcel.readString()
        policyUri = parcel.readString()
        tosUri = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(clientDescription)
        dest.writeString(clientName)
        dest.writeString(logoUri)
        dest.writeString(policyUri)
        dest.writeString(tosUri)
    }

    /**
     * Zero because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ServiceDetails> {
        override fun createFromParcel(parcel: Parcel): ServiceDetails {
            return ServiceDetails(parcel)
        }

        /**
         * Slots start as null for the caller to fill.
         */
        override fun newArray(size: Int): Array<ServiceDetails?> {
            return arrayOfNulls(size)
        }
    }
}
