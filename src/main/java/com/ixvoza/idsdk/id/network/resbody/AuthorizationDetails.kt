/*
 * Parcelable model of an authorization request's details, filled by Gson from JSON, by the full
 * constructor, or from a Parcel. id, nonce, message, created and expiresAt have private setters,
 * so code outside the class can only read them. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.ixvoza.idsdk.id.network.resbody

import android.os.Parcel
import android.os.Parcelable

import com.ixvoza.idsdk.id.network.reqbody.Scopes

import com.google.gson.annotations.SerializedName

class AuthorizationDetails : Parcelable {

    @SerializedName("serviceDetails")
    var serviceDetails: ServiceDetails? = null

    @SerializedName("id")
    var id: String? = null
        private set

    @SerializedName("biometric_auth_challenge")
    var biometricAuthChallenge: String? = null

    @SerializedName("loaRequired")
    var loaRequired: String? = null

    @SerializedName("nonce")
    var nonce: String? = null
        private set

    @SerializedName("message")
    var message: String? = null
        private set

    /**
     * Defaults to 0 when the JSON omits it, because Gson can use the no-arg constructor and the
     * initializers run.
     */
    @SerializedName("created")
    var created: Long = 0
        private set

    @SerializedName("expires_at")
    var expiresAt: Long = 0
        private set

    @SerializedName("serviceName")
    var serviceName: String? = null

    @SerializedName("remoteDevice")
    var remoteDevice: String? = null

    @SerializedName("scopes")
    var scopes: Array<Scopes>? = null

    @SerializedName("authId")
    var authId : String? = null

    /**
     * The no-arg constructor lets Gson create instances with the property initializers applied.
     */
    constructor()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(serviceDetails, flags)
        dest.writeString(id)
        dest.writeString(biometricAuthChallenge)
        dest.writeString(loaRequired)
        dest.writeString(nonce)
        dest.writeString(message)
        dest.writeLong(created)
        dest.writeLong(expiresAt)
        dest.writeString(serviceName)
        dest.writeString(remoteDevice)
        // Written with flags 0 rather than the flags passed in. A null array round-trips as null
        // through createTypedArray.
        dest.writeTypedArray(scopes, 0)
        dest.writeString(authId)
    }

    /**
     * Mirrors writeToParcel field by field, with typed scopes rebuilt through Scopes.CREATOR.
     */
    protected constructor(`in`: Parcel) {
        serviceDetails = `in`.readParcelable(ServiceDetails::class.java.classLoader)
        id = `in`.readString()
        biometricAuthChallenge = `in`.readString()
        loaRequired = `in`.readString()
        nonce = `in`.readString()
        message = `in`.readString()
        created = `in`.readLong()
        expiresAt = `in`.readLong()
        serviceName = `in`.readString()
        remoteDevice = `in`.readString()
        scopes = `in`.createTypedArray(Scopes.CREATOR)
        authId = `in`.readString()
    }

    /**
     * Assigns each of the twelve properties from its matching argument.
     */
    constructor(
        id: String?,
        biometricAuthChallenge: String?,
        loaRequired: String?,
        nonce: String?,
        message: String?,
        created: Long,
        expiresAt: Long,
        serviceName: String?,
        remoteDevice: String?,
        scopes: Array<Scopes>?,
        flag: Boolean,
        serviceDetails: ServiceDetails?,
        authId: String?

    ) {
        this.id = id
        this.biometricAuthChallenge = biometricAuthChallenge
        this.loaRequired = loaRequired
        this.nonce = nonce
        this.message = message
        this.created = created
        this.expiresAt = expiresAt
        this.serviceName = serviceName
        this.remoteDevice = remoteDevice
        this.scopes = scopes
        this.serviceDetails = serviceDetails
        this.authId = authId
    }

    companion object CREATOR : Parcelable.Creator<AuthorizationDetails> {
        override fun createFromParcel(parcel: Parcel): AuthorizationDetails {
            return AuthorizationDetails(parcel)
        }

        override fun newArray(size: Int): Array<AuthorizationDetails?> {
            return arrayOfNulls(size)
        }
    }
}
