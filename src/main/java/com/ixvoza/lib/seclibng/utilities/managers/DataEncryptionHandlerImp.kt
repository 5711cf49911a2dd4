/*
 * encryptData serializes a value to JSON, encrypts it under a fresh IV, and packs the IV and
 * ciphertext into one Base64 byte array. decryptData undoes these steps in reverse order. Both
 * methods share the lazily obtained key, so the first call of either one opens the key store and
 * creates the key there if the alias is absent.
 */
package com.ixvoza.lib.seclibng.utilities.managers

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.ixvoza.lib.seclibng.utilities.interfaces.DataEncryptionHandler
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Serializes with kotlinx Json and encrypts with AES/GCM under a key kept in the AndroidKeyStore;
 * the result is the ASCII Base64 text of IV + ciphertext.
 */
class DataEncryptionHandlerImp : DataEncryptionHandler {

    /**
     * Reuses the key stored under KEY_ALIAS, or else generates one there for GCM with no padding.
     * Every instance therefore ends up with the same key.
     */
    private val key: SecretKey by lazy {
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as SecretKey?) ?: KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
            }
            .generateKey()
    }

    override fun <T> encryptData(data: T, serializer: KSerializer<T>): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is given, so the cipher creates its own random 12-byte GCM IV, which is read back
        // below through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = cipher.doFinal(Json.encodeToString(serializer, data).toByteArray(Charsets.UTF_8))
        // Example: 10 bytes of JSON give 12 IV bytes, 10 ciphertext bytes and a 16-byte tag. That
        // is 38 bytes in all, which Base64 turns into 52 characters.
        return Base64.encode(cipher.iv + encrypted, Base64.NO_WRAP)
    }

    override fun <T> decryptData(data: ByteArray, serializer: KSerializer<T>): T {
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first IV_SIZE bytes are the IV. doFinal then throws if the data or tag were altered,
        // or if the key differs from the one that encrypted them.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        val plain = cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
        return Json.decodeFromString(serializer, String(plain, Charsets.UTF_8))
    }

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "seclib_data_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
