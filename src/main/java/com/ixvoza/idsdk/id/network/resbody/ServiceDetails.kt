/*
 * Holds a service's client description, client name and logo, policy and tos URIs, filled by Gson
 * from the JSON keys in the annotations, and carried between Android components as a Parcelable.
 * The parcel constructor and writeToParcel must handle the five strings in one shared order, and
 * CREATOR rebuilds an instance from a parcel.
 */
package com.ixvoza.idsdk.id.network.resbody

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
class ServiceDetails() : Parcelable {
    /**
     * The service's client description
     */
    @SerializedName("client_description")
    var clientDescription: String? = null

    /**
     * The service's client name
     */
    @SerializedName("client_name")
    var clientName: String? = null

    /**
     * The service's logo uri
     */
    @SerializedName("logo_uri")
    var logoUri: String? = null

    /**
     * The service's policy uri
     */
    @SerializedName("policy_uri")
    var policyUri: String? = null

    /**
     * The service's tos uri
     */
    @SerializedName("tos_uri")
    var tosUri: String? = null

    /**
     * Reads the strings in the exact order writeToParcel wrote them; swapping two reads would put,
     * say, the client name into clientDescription.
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
     * Zero, since no field needs special marshalling such as a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ServiceDetails> {
        override fun createFromParcel(parcel: Parcel): ServiceDetails {
            return ServiceDetails(parcel)
        }

        override fun newArray(size: Int): Array<ServiceDetails?> {
            return arrayOfNulls(size)
        }
    }
}
