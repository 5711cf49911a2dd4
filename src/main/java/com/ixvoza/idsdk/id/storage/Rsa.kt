/*
 * Converts between `RSAPublicKey` objects and their base64url JWK parts through Nimbus's `RSAKey`.
 * `create` builds a key from the modulus and exponent text; the getters rebuild a JWK from a key
 * each call and read its parts. Only `create` and `getKeyId` turn their failures into an
 * `RsaException`.
 */
package com.ixvoza.idsdk.id.storage

import com.ixvoza.idsdk.id.exceptions.RsaException
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.util.Base64URL
import java.security.interfaces.RSAPublicKey

/**
 * RSA public keys in their JSON Web Key form: base64url modulus and exponent, RFC 7638 key id.
 */
object Rsa {
    @JvmStatic
    @Throws(RsaException::class)
    fun create(n: String, e: String): RSAPublicKey = try {
        // Bad base64url or key values surface as an `RsaException`.
        RSAKey.Builder(Base64URL(n), Base64URL(e)).build().toRSAPublicKey()
    } catch (ex: Exception) {
        throw RsaException(ex)
    }

    @JvmStatic
    fun getBase64Modulus(key: RSAPublicKey): String = jwk(key).modulus.toString()

    @JvmStatic
    fun getBase64Exponent(key: RSAPublicKey): String = jwk(key).publicExponent.toString()

    @JvmStatic
    @Throws(RsaException::class)
    fun getKeyId(key: RSAPublicKey): String = try {
        // Nimbus's default thumbprint is SHA-256, returned as unpadded base64url text.
        jwk(key).computeThumbprint().toString()
    } catch (ex: Exception) {
        throw RsaException(ex)
    }

    private fun jwk(key: RSAPublicKey): RSAKey = RSAKey.Builder(key).build()
}
