package com.ixvoza.idsdk.id.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.exceptions.AesException
import com.ixvoza.idsdk.id.storage.Aes
import com.ixvoza.idsdk.id.storage.AndroidKeyStore
import com.ixvoza.idsdk.id.storage.AppSharedPreference

/**
 * A wrapper class around the AndroidX biometric prompt, bound to an AES cipher from the key store
 */
class Biometric(
    context: Context?,
    bioTitle: String?,
    bioSubTitle: String?,
    bioCancelButtonText: String?
) {
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Built once in init and reused for every prompt this instance shows. The title and cancel
     * text must be non-null or construction throws.
     */
    private val promptInfo: BiometricPrompt.PromptInfo
    /**
     * Decides what isValidResult does with a successful result: true means enrolment (encrypt and
     * store), false means authentication (decrypt and compare).
     */
    private var initMode = false
    private val appPrefs: AppSharedPreference?

    init {
        appPrefs = AppSharedPreference.getInstance(context!!)
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setConfirmationRequired(true)
            .setTitle(bioTitle!!)
            .setDescription(bioSubTitle)
            .setNegativeButtonText(bioCancelButtonText!!)
            .build()
    }

    /**
     * Starts biometric enrolment: creates the AES key if it is missing and shows the prompt
     * with an encryption cipher.
     * @param context android activity reference
     * @param authenticationCallback
     * @throws AesException the cipher could not be created
     */
    @Throws(AesException::class)
    fun init(context: Context?, authenticationCallback: BiometricPrompt.AuthenticationCallback?) {
        // Otherwise will be seen as decryption, not encryption
        initMode = true
        var key = AndroidKeyStore.getAesKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        // The key is generated only on API 23 and above. Below that, a missing key stays null and
        // is passed on to getEncryptCipher as is.
        if (key == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndroidKeyStore.generateAes(Keys.BIOMETRIC_AUTH_SYMMETRIC, true)
            key = AndroidKeyStore.getAesKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        }
        // The cipher goes into the prompt, so it is only usable after the user authenticates;
        // isValidResult then uses it.
        val cipher = Aes.getEncryptCipher(key)
        val executor = ContextCompat.getMainExecutor(context!!)
        // The cast throws ClassCastException unless context is a FragmentActivity.
        biometricPrompt = BiometricPrompt(
            context as FragmentActivity,
            executor,
            authenticationCallback!!
        )
        biometricPrompt!!.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher!!))
    }

    /**
     * Starts biometric enrolment: creates the AES key if it is missing and shows the prompt
     * with an encryption cipher.
     * @param activity android activity reference
     * @param authenticationCallback
     * @throws AesException the cipher could not be created
     */
    @Throws(AesException::class)
    fun init(activity: Activity?, authenticationCallback: BiometricPrompt.AuthenticationCallback?) {
        // Otherwise will be seen as decryption, not encryption
        initMode = true
        var key = AndroidKeyStore.getAesKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        if (key == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndroidKeyStore.generateAes(Keys.BIOMETRIC_AUTH_SYMMETRIC, true)
            key = AndroidKeyStore.getAesKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        }
        val cipher = Aes.getEncryptCipher(key)
        val executor = ContextCompat.getMainExecutor(activity!!)
        biometricPrompt = BiometricPrompt(
            activity as FragmentActivity,
            executor,
            authenticationCallback!!
        )
        biometricPrompt!!.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher!!))
    }

    /**
     * Shows the prompt with a decryption cipher for the stored encrypted biometric string.
     * @param context                android activity reference
     * @param authenticationCallback
     * @throws AesException no encrypted biometric string is stored
     */
    @Throws(AesException::class)
    fun authenticate(context: Context?, authenticationCallback: BiometricPrompt.AuthenticationCallback?) {
        // Otherwise will be seen as encryption, not decryption
        initMode = false
        // Fails early when enrolment never stored a value. Decryption needs that stored string to
        // build the cipher.
        if (appPrefs!!.encryptedBiometricString == null) throw AesException(ErrorCode.MISSING_BIOMETRIC_ENC_KEY)
        val key = AndroidKeyStore.getAesKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        val cipher = Aes.getDecryptCipher(appPrefs.encryptedBiometricString, key)
        val executor = ContextCompat.getMainExecutor(context!!)
        biometricPrompt = BiometricPrompt(
            context as FragmentActivity,
            executor,
            authenticationCallback!!
        )
        biometricPrompt!!.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher!!))
    }

    /**
     * Shows the prompt with a decryption cipher for the stored encrypted biometric string.
     * @param activity               activity hosting the prompt
     * @param authenticationCallback authenticationCallback
     * @throws AesException no encrypted biometric string is stored
     */
    @Throws(AesException::class)
    fun authenticate(activity: FragmentActivity?, authenticationCallback: BiometricPrompt.AuthenticationCallback?) {
        // Otherwise will be seen as encryption, not decryption
        initMode = false
        if (appPrefs!!.encryptedBiometricString == null) throw AesException(ErrorCode.MISSING_BIOMETRIC_ENC_KEY)
        val key = AndroidKeyStore.getAesKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        val cipher = Aes.getDecryptCipher(appPrefs.encryptedBiometricString, key)
        val executor = ContextCompat.getMainExecutor(activity!!)
        biometricPrompt = BiometricPrompt(
            activity,
            executor,
            authenticationCallback!!
        )
        biometricPrompt!!.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher!!))
    }

    /**
     * Does nothing when no prompt has been started on this instance.
     */
    fun cancel() {
        Log.i(TAG, "cancel()")
        if (biometricPrompt != null) {
            Log.i(TAG, "cancelAuthentication()")
            biometricPrompt!!.cancelAuthentication()
        }
    }

    /**
     * Call only from the success callback of a prompt started by init or authenticate on this same
     * instance. initMode and the cipher must belong to that prompt.
     */
    fun isValidResult(result: BiometricPrompt.AuthenticationResult): Boolean {
        // Returns false when result.cryptoObject or its cipher is null, before any cipher work.
        if (result.cryptoObject == null) {
            return false
        }
        if (result.cryptoObject?.cipher == null) {
            return false
        }
        return try {
            // Enrolment stores the encrypted client id; authentication compares the decrypted value
            if (initMode) {
                appPrefs!!.setEncryptedBiometricString(Aes.encrypt(appPrefs.appClientId, result.cryptoObject?.cipher))
                return true
            }
            // Authentication: succeeds only if the stored string decrypts back to the current app
            // client id. Any exception, such as a bad cipher or corrupt data, counts as failure.
            val decrypted = Aes.decrypt(appPrefs!!.encryptedBiometricString, result.cryptoObject?.cipher)
            TextUtils.equals(decrypted, appPrefs.appClientId)
        } catch (anyException: java.lang.Exception) {
            false
        }
    }

    companion object {
        private val TAG = Biometric::class.java.simpleName
    }
}
