/*
 * Parcelable OAuth token response that Gson fills from JSON and that can be passed through a
 * Parcel. The companion's saveAccessToken copies the token fields into AppSharedPreference. It
 * stores the expiry as an absolute time in milliseconds and keeps the biometric challenge only for
 * the "AccessToken" flow. Each writeToParcel must write fields in exactly the order its Parcel
 * constructor reads them.
 */
package com.ixvoza.idsdk.id.network.resbody

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.utils.Printer

import java.util.concurrent.TimeUnit

import com.google.gson.annotations.SerializedName

class AccessTokenResponse : Parcelable {
    companion object CREATOR : Parcelable.Creator<AccessTokenResponse> {
        /**
         * Throws NullPointerException if oAuthToken, accessToken, tokenType, acr or refreshToken
         * is null. The keys written before the failing field stay stored.
         */
        fun saveAccessToken(accessTokenResponse: AccessTokenResponse, printer: Printer, appPref: AppSharedPreference, from : String) {
            val oAuthToken = accessTokenResponse.getoAuthToken()!!
            printer.i("accessToken: <hidden>")
            appPref[Prefs.ACCESS_TOKEN] = oAuthToken.accessToken!!
            appPref[Prefs.ACCESS_TOKEN_TYPE] = oAuthToken.tokenType!!

            printer.i("System.currentTimeMillis: ${System.currentTimeMillis()}")
            printer.i("saveTime expiry: ${System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(oAuthToken.expiresIn)}")
            // expires_in is in seconds. For example, with the clock at 1,000,000 ms and expiresIn
            // 3600, the stored value is 1,000,000 + 3,600,000 = 4,600,000. The clock is read again
            // here, so the value logged above can differ by a few ms.
            appPref[Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS] = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(oAuthToken.expiresIn)
            appPref[Prefs.ACCESS_TOKEN_ACR] = oAuthToken.acr!!
            appPref[Prefs.REFRESH_TOKEN] = oAuthToken.refreshToken!!
            printer.i("acr: ${oAuthToken.acr!!}")

            // The challenge is stored only when from equals "AccessToken" ignoring case and the
            // challenge is neither null nor empty. Otherwise any challenge saved earlier is left
            // unchanged.
            if(from.equals("AccessToken", true)&&!TextUtils.isEmpty(accessTokenResponse.biometricKeyChallenge)){
                appPref[Prefs.BIOMETRIC_KEY_CHALLENGE] = accessTokenResponse.biometricKeyChallenge!!
            }
        }

        override fun createFromParcel(parcel: Parcel): AccessTokenResponse {
            return AccessTokenResponse(parcel)
        }

        override fun newArray(size: Int): Array<AccessTokenResponse?> {
            return arrayOfNulls(size)
        }
    }
    /**
     * Reads the string and then the parcelable, matching writeToParcel.
     */
    protected constructor(`in`: Parcel) {
        biometricKeyChallenge = `in`.readString()
        oAuthToken = `in`.readParcelable(OAuthToken::class.java.classLoader)
    }

    @SerializedName("biometric_key_challenge")
    var biometricKeyChallenge: String?
    
    @SerializedName("oauthToken")
    var oAuthToken: OAuthToken?

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(biometricKeyChallenge)
        dest.writeParcelable(oAuthToken, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getoAuthToken(): OAuthToken? {
        return oAuthToken
    }

    fun setoAuthToken(oAuthToken: OAuthToken?) {
        this.oAuthToken = oAuthToken
    }

    class OAuthToken : Parcelable {

        @SerializedName("access_token")
        var accessToken: String?

        @SerializedName("token_type")
        var tokenType: String?

        @SerializedName("refresh_token")
        var refreshToken: String?

        @SerializedName("expires_in")
        var expiresIn: Long

        @SerializedName("sub")
         var sub: String?


        @SerializedName("acr")
        var acr: String?

        @SerializedName("id_token")
        protected  val idToken: String?

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Order is accessToken, refreshToken, tokenType, sub, acr, expiresIn, idToken, which
            // is not declaration order. The Parcel constructor must read in this same sequence.
            dest.writeString(accessToken)
            dest.writeString(refreshToken)
            dest.writeString(tokenType)
            dest.writeString(sub)
            dest.writeString(acr)
            dest.writeLong(expiresIn)
            dest.writeString(idToken)
        }

        override fun describeContents(): Int {
            return 0
        }

        protected constructor(`in`: Parcel) {
            accessToken = `in`.readString()
            refreshToken = `in`.readString()
            tokenType = `in`.readString()
            sub = `in`.readString()
            acr = `in`.readString()
            // Seconds, as saveAccessToken converts it with TimeUnit.SECONDS.
            expiresIn = `in`.readLong()
            idToken = `in`.readString()
        }

        companion object CREATOR : Parcelable.Creator<OAuthToken> {
            override fun createFromParcel(parcel: Parcel): OAuthToken {
                return OAuthToken(parcel)
            }

            override fun newArray(size: Int): Array<OAuthToken?> {
                return arrayOfNulls(size)
            }
        }
    }


}
