/*
 * Creates, reads and deletes the SDK's AES and RSA keys in the Android Keystore provider,
 * addressed by alias. Every read or delete gets a new KeyStore instance and calls load(null)
 * before touching entries, so no keystore object is shared between calls. The generate methods
 * leave the new key inside the provider and return nothing, so callers read it back through the
 * getters. getRsaPublicKey joins both sides: when the entry for an alias is absent, it regenerates
 * keys and reads the entry again. Failures are rethrown wrapped in KeyStoreException, AesException
 * or RsaException, except in getRsa, which returns null.
 */
package com.ixvoza.idsdk.id.storage

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.exceptions.AesException
import com.ixvoza.idsdk.id.exceptions.RsaException
import com.ixvoza.idsdk.utils.Printer

import java.io.IOException
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.interfaces.RSAPublicKey
import java.util.Date

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal

object AndroidKeyStore {

    private const val PROVIDER = "AndroidKeyStore"

    private const val AES_ALGORITHM = "AES"

    private const val RSA_ALGORITHM = "RSA"

    /**
     * Deletes the three fixed aliases from Keys in order. Each of the four checked exceptions from
     * getInstance, load or deleteEntry is rethrown as a KeyStoreException with the original as
     * cause.
     */
    @JvmStatic
    @Throws(KeyStoreException::class)
    fun deleteAllKeystoreKeys() {
        try {
            val keyStore: KeyStore? = KeyStore.getInstance(PROVIDER)
            keyStore?.let {
                // The Android provider takes no stream or password, but entries cannot be read or
                // deleted until load has been called.
                it.load(null)
                it.deleteEntry(Keys.CLIENT_SETUP)
                it.deleteEntry(Keys.DEFAULT_SYMMETRIC)
                it.deleteEntry(Keys.BIOMETRIC_AUTH_SYMMETRIC)
            }
        } catch (e: KeyStoreException) {
            throw KeyStoreException(e)
        } catch (e: CertificateException) {
            throw KeyStoreException(e)
        } catch (e: NoSuchAlgorithmException) {
            throw KeyStoreException(e)
        } catch (e: IOException) {
            throw KeyStoreException(e)
        }
    }

    @Throws(KeyStoreException::class)
    fun deleteKey(alias: String?) {
        try {
            val keyStore: KeyStore? = KeyStore.getInstance(PROVIDER)
            keyStore?.let {
                it.load(null)
                it.deleteEntry(alias)
            }
        } catch (e: Exception) {
            throw KeyStoreException(e)
        }
    }

    @Throws(AesException::class)
    fun generateAes(alias: String?, biometric:Boolean) {
        val keySpec = KeyGenParameterSpec.Builder(alias!!,
                KeyProperties.PURPOSE_ENCRYPT or
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(biometric)
                .build()

        try {
            val keyGenerator: KeyGenerator? = KeyGenerator.getInstance(AES_ALGORITHM,
                    PROVIDER)
            keyGenerator?.let {
                it.init(keySpec)
                // The returned key is discarded; the provider keeps it under alias, and getAesKey
                // reads it back.
                it.generateKey()
            }
        } catch (e: Exception) {
            throw AesException(e)
        }
    }

    @Throws(RsaException::class)
    fun generateRsa(alias: String?) {
        try {
            val keySpec = KeyGenParameterSpec.Builder(alias!!,
                    KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setKeySize(2048)
                    .build()

            val keyPairGenerator: KeyPairGenerator? = KeyPairGenerator.getInstance(RSA_ALGORITHM,
                    PROVIDER)
            keyPairGenerator?.let {
                it.initialize(keySpec)
                it.generateKeyPair()
            }
        } catch (e: Exception) {
            throw RsaException(e)
        }
    }

    @Throws(AesException::class)
    fun getAesKey(alias: String?): SecretKey? {
        try {
            val keyStore: KeyStore? = KeyStore.getInstance(PROVIDER)
            keyStore?.let {
                it.load(null)
                // An unknown alias gives null from getKey, which the nullable cast passes through.
                // The final return null is reached only if getInstance yields null.
                return it.getKey(alias, null) as SecretKey?
            }
        } catch (e: Exception) {
            throw AesException(e)
        }
        return null
    }

    /**
     * Pairs the private key with the public key from the alias's certificate. For a missing alias,
     * getCertificate gives null and reading publicKey throws. That error, like any other here, is
     * printed and turned into a null result.
     */
    fun getRsa(alias: String?): KeyPair? {
        try {
            val keyStore = KeyStore.getInstance(PROVIDER)
            keyStore.load(null)
            val privateKey = keyStore.getKey(alias, null) as PrivateKey?
            val publicKey = keyStore.getCertificate(alias).publicKey

            if (privateKey != null && publicKey != null) {
                return KeyPair(publicKey, privateKey)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @Throws(RsaException::class)
    fun getRsaPrivateKey(alias: String?): PrivateKey? {
        try {
            val keyStore: KeyStore? = KeyStore.getInstance(PROVIDER)
            keyStore?.let {
                it.load(null)
                // The cast is non-null, so a missing alias (null entry) fails here and becomes an
                // RsaException instead of returning null.
                val entry = it.getEntry(alias, null) as KeyStore.PrivateKeyEntry
                return entry.privateKey
            }
        } catch (e: Exception) {
            throw RsaException(e)
        }
        return null
    }

    @Throws(RsaException::class)
    fun getRsaPublicKey(alias: String?, context: Context): RSAPublicKey? {
        try {
            val logger = Printer.getInstance(context)
            val keyStore: KeyStore? = KeyStore.getInstance(PROVIDER)
            keyStore?.let {
                it.load(null)
                // The nullable cast lets a missing entry reach the regeneration branch below
                // instead of throwing.
                var keyEntry: KeyStore.PrivateKeyEntry? =
                        it.getEntry(alias, null) as KeyStore.PrivateKeyEntry?

                keyEntry?.let {
                    logger!!.d("keyEntry was not null, running default code..")
                    return it.certificate.publicKey as RSAPublicKey
                }?: run{
                   //generate keyentry again
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        logger!!.d("keyEntry was null, generating again....")
                        generateRsa(Keys.CLIENT_SETUP)
                        generateAes(Keys.DEFAULT_SYMMETRIC, false)
                        generateAes(Keys.BIOMETRIC_AUTH_SYMMETRIC, false)

                        val keyStore1: KeyStore? = KeyStore.getInstance(PROVIDER)
                        keyStore1?.let {
                            logger.d("keyStore1 new value: $keyStore1")
                            it.load(null)
                            var keyEntry1: KeyStore.PrivateKeyEntry =
                                    it.getEntry(alias, null) as KeyStore.PrivateKeyEntry
                            logger.d("keyEntry1 new value: $keyEntry1")

                            return keyEntry1.certificate.publicKey as RSAPublicKey
                        }
                    }else{
                        logger!!.d("keyEntry was null, generating again.... < M ...")
                        // Below API 23, only the RSA pair is regenerated, through the
                        // KeyPairGeneratorSpec overload that needs a Context.
                        generateRsa(context,Keys.CLIENT_SETUP)
                        val keyStore1: KeyStore? = KeyStore.getInstance(PROVIDER)
                        keyStore1?.let {
                            logger.d("keyStore1 new value <M: $keyStore1")
                            it.load(null)
                            var keyEntry1: KeyStore.PrivateKeyEntry =
                                    it.getEntry(alias, null) as KeyStore.PrivateKeyEntry
                            logger.d("keyEntry1 new value <M: $keyEntry1")
                            return keyEntry1.certificate.publicKey as RSAPublicKey
                        }

                        return null

                    }
                }

            }
        } catch (e: Exception) {
            throw RsaException(e)
        }
        return null
    }

    @Throws(RsaException::class)
    fun generateRsa(context: Context, alias: String?) {
        try {
            // A null alias becomes the text "null" in the subject; the !! below then throws. Both
            // steps are inside the try, so either failure reaches callers as an RsaException.
            val principal = X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName()))

            val keySpec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias!!)
                .setSubject(principal)
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(Date(0))
                .setEndDate(Date(999999999))
                .build()

            val keyPairGenerator: KeyPairGenerator? = KeyPairGenerator.getInstance(RSA_ALGORITHM,
                PROVIDER)
            keyPairGenerator?.let {
                it.initialize(keySpec)
                it.generateKeyPair()
            }
        } catch (e: Exception) {
            throw RsaException(e)
        }
    }
}
