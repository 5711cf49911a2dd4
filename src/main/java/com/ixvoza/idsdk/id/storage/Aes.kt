/*
 * Encrypts and decrypts preference strings with AES-CBC, producing and reading the stored
 * `"iv:ciphertext"` text. Encryption takes the IV from the freshly initialised cipher and writes
 * it in front. Decryption reads the IV back from the text before the separator to set up its
 * cipher, then decrypts the part after it. Keys come from a base64url JWK value (`create`) or from
 * a password hash. `wrap` turns any failure, including null inputs hitting `!!`, into an
 * `AesException`.
 */
package com.ixvoza.idsdk.id.storage

import android.util.Base64
import com.ixvoza.idsdk.id.exceptions.AesException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-CBC helpers for the values kept in preferences. An encrypted value is stored as
 * "base64(iv):base64(ciphertext)"; the IV is the one the cipher picked when it was initialised.
 */
object Aes {
    const val TRANSFORMATION = "AES/CBC/PKCS7Padding"
    const val ALGORITHM = "AES"
    private const val SEPARATOR = ":"

    @JvmStatic
    @Throws(AesException::class)
    fun getEncryptCipher(key: SecretKey?): Cipher? = wrap {
        // No IV is given, so the provider picks a random one; `encrypt` reads it back from
        // `cipher.iv`.
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
    }

    @JvmStatic
    @Throws(AesException::class)
    fun getDecryptCipher(encrypted: String?, key: SecretKey?): Cipher? = wrap {
        // Base64 never contains `':'`, so the separator splits the text unambiguously. Text
        // without a separator yields the whole string as IV, which fails `init` and becomes an
        // `AesException`.
        val iv = Base64.decode(encrypted!!.substringBefore(SEPARATOR), Base64.NO_WRAP)
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv)) }
    }

    @JvmStatic
    @Throws(AesException::class)
    fun encrypt(value: String?, key: SecretKey?): String = encrypt(value, getEncryptCipher(key))

    @JvmStatic
    @Throws(AesException::class)
    fun encrypt(value: String?, cipher: Cipher?): String = wrap {
        val encrypted = cipher!!.doFinal(value!!.toByteArray(StandardCharsets.UTF_8))
        // Example: `"abc"` pads to one 16-byte block, and a 16-byte IV and a 16-byte block each
        // encode to 24 base64 characters, giving 24 chars, `':'`, 24 chars.
        Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + SEPARATOR + Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /** Pre-M only: the key is the SHA-256 of the password. */
    @JvmStatic
    @Throws(AesException::class)
    fun encrypt(value: String?, password: String): String = encrypt(value, passwordKey(password))

    @JvmStatic
    @Throws(AesException::class)
    fun decrypt(encrypted: String?, key: SecretKey?): String = decrypt(encrypted, getDecryptCipher(encrypted, key))

    @JvmStatic
    @Throws(AesException::class)
    fun decrypt(encrypted: String?, cipher: Cipher?): String = wrap {
        // Only the part after the first `':'` is ciphertext; a wrong key usually fails the padding
        // check and surfaces as an `AesException`.
        val data = Base64.decode(encrypted!!.substringAfter(SEPARATOR), Base64.NO_WRAP)
        String(cipher!!.doFinal(data), StandardCharsets.UTF_8)
    }

    @JvmStatic
    @Throws(AesException::class)
    fun decrypt(encrypted: String?, password: String): String = decrypt(encrypted, passwordKey(password))

    /** A key from its base64url text (the "k" of a JWK). */
    @JvmStatic
    @Throws(AesException::class)
    fun create(k: String?): SecretKey? = wrap {
        // Example: 43 unpadded base64url characters decode to 32 bytes, an AES-256 key.
        SecretKeySpec(Base64.decode(k!!, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), ALGORITHM)
    }

    /**
     * SHA-256 always yields 32 bytes, so any password gives an AES-256 key, and the same password
     * always gives the same key.
     */
    private fun passwordKey(password: String): SecretKey =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.toByteArray(StandardCharsets.UTF_8)), ALGORITHM)

    /**
     * Also rewraps exceptions the block itself threw, so callers only ever catch `AesException`.
     */
    private inline fun <T> wrap(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw AesException(e)
    }
}
