/*
 * Gson request body for a setup call that carries app and device metadata, encryption settings,
 * and the device's RSA public key. The nested PublicKey turns a Java RSAPublicKey into JSON Web
 * Key members (kty, e, use, kid, alg, n). The Rsa helpers supply the Base64 exponent, the modulus
 * and the key id. Wire names come only from the SerializedName annotations, so renaming a Kotlin
 * property does not change the JSON.
 */
package com.ixvoza.idsdk.id.network.reqbody

import com.ixvoza.idsdk.id.storage.Rsa

import java.security.interfaces.RSAPublicKey

import com.google.gson.annotations.SerializedName

class SetupBody {
    class PublicKey(
            @SerializedName("kty")
            var kty: String,
            @SerializedName("e")
            var e: String?,
            @SerializedName("use")
            var use: String,
            @SerializedName("kid")
            var kid: String?,
            @SerializedName("alg")
            var alg: String,
            @SerializedName("n")
            var n: String?
    ) {
        /**
         * Builds the JWK from a live key: kty takes the key's algorithm name, e and n come from
         * Rsa as Base64 strings, and kid comes from Rsa.getKeyId. use is fixed to "enc" and alg to
         * "RS512" for every key.
         */
        constructor(publicKey: RSAPublicKey) : this(publicKey.algorithm,
                Rsa.getBase64Exponent(publicKey), ENC, Rsa.getKeyId(publicKey),
                RS512, Rsa.getBase64Modulus(publicKey))

        companion object {
            private const val ENC = "enc"
            private const val RS512 = "RS512"
        }
    }

    /**
     * A primitive with default false, so "pn" is always serialized, unlike the nullable fields
     * below, which Gson skips while null under its default settings.
     */
    @SerializedName("pn")
    var isPn = false

    @SerializedName("encMethod")
    var encMethod: String? = null

    @SerializedName("encAlg")
    var encAlg: String? = null

    @SerializedName("referenceId")
    var referenceId: String? = null

    @SerializedName("appName")
    var appName: String? = null

    @SerializedName("packageName")
    var packageName: String? = null

    @SerializedName("market")
    var market: String? = null

    @SerializedName("channelId")
    var channelId: String? = null

    @SerializedName("firebaseProjectNumber")
    var firebaseProjectNumber: String? = null

    @SerializedName("sdkVersion")
    var sdkVersion: String? = null

    @SerializedName("deviceName")
    var deviceName: String? = null

    @SerializedName("deviceType")
    var deviceType: String? = null

    @SerializedName("deviceOSVersion")
    var deviceOSVersion: String? = null

    @SerializedName("deviceModel")
    var deviceModel: String? = null

    @SerializedName("redirectUrl")
    var redirectUrl: String? = null

    @SerializedName("proofId")
    var proofId: String? = null

    @SerializedName("publicKey")
    var publicKey: PublicKey? = null

    @SerializedName("serviceApiAvailability")
    var serviceApiAvailability: String? = null

    /**
     * Both the array and its elements may be null.
     */
    @SerializedName("supportedLoas")
    var supportedLoas: Array<String?>? = null

}
