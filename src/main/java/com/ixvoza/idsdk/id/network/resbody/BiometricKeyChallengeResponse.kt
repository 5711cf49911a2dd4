/*
 * Parcelable holder for one biometric key challenge string, read from JSON
 * "biometric_key_challenge" or restored from a Parcel. The Parcel constructor reads the single
 * string that writeToParcel writes.
 */
package com.ixvoza.idsdk.id.network.resbody

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class BiometricKeyChallengeResponse : Parcelable {
    @SerializedName("biometric_key_challenge")
    var biometricKeyChallenge: String? = null

    protected constructor(`in`: Parcel) {
        biometricKeyChallenge = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(biometricKeyChallenge)
    }

    companion object CREATOR : Parcelable.Creator<BiometricKeyChallengeResponse> {
        override fun createFromParcel(parcel: Parcel): BiometricKeyChallengeResponse {
            return BiometricKeyChallengeResponse(parcel)
        }

        override fun newArray(size: Int): Array<BiometricKeyChallengeResponse?> {
            return arrayOfNulls(size)
        }
    }
}
