/*
 * Gathers shared helpers for the SDK. They build encrypted request headers and bodies, read error
 * bodies from HTTP responses, check the network, root status, stored expiry times and Google or
 * Huawei service availability, and reset stored biometric and token state. Every builder loads a
 * key from ServerKeys, passes it with its arguments to one JwtHelper encrypt method, and logs any
 * exception before returning null in its place. The three reset methods follow one order: clear
 * preferences, switch biometric flags off, clear the Const flags, delete the keystore biometric
 * key, mark logout success, then start a RemoveCookiesThread. The only state held in the object is
 * appPref, which most builders overwrite before they read it.
 */
package com.ixvoza.idsdk.id.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.logout.RemoveCookiesThread
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.storage.Aes
import com.ixvoza.idsdk.id.storage.AndroidKeyStore
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.utils.Printer
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

object Utility {
    private const val TAG: String = "Utility"
    /**
     * Set from AppSharedPreference.getInstance at the start of each builder that reads it;
     * generateRefreshSymmetricKeyBody and generateBioRefreshSymmetricKeyBody neither set nor read
     * it.
     */
    private var appPref: AppSharedPreference? = null

    /**
     * Returns a value from 0 up to randomRange minus 1, so randomRange must be positive or nextInt
     * throws IllegalArgumentException; a new SecureRandom is created on each call.
     */
    fun generateRandom(randomRange: Int): Int {
        return SecureRandom().nextInt(randomRange)
    }

    @JvmStatic
    fun checkInternetConnection(context: Context): Boolean {
        // The nullable cast lets a missing connectivity service fall through the elvis to false
        // instead of throwing.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false

        // activeNetworkInfo is null when there is no default network, which also ends in false; a
        // network that is available but not yet connected counts as offline.
        connectivityManager.activeNetworkInfo?.let {
            if(it.isAvailable && it.isConnected) return true
        }
        return false
    }

    /**
     * Reads the body line by line and ends every line with '\n', so "a\nb" becomes "a\nb\n".
     * Const.ERROR_MSG is set only if the whole read succeeds; after an IOException the partial
     * text is logged but not stored. A null body does nothing, and reading consumes the body's
     * stream.
     */
    fun printResult(context: Context?, responseBody: ResponseBody?) {
        val printer = Printer.getInstance(context)
        if (responseBody != null) {
            val reader = BufferedReader(InputStreamReader(responseBody.byteStream()))
            val sb = StringBuilder()
            var line: String?
            try {
                while ((reader.readLine().also { line = it }) != null) {
                    sb.append(line).append('\n')
                }
                Const.ERROR_MSG = sb.toString()
            } catch (e: IOException) {
                printer.e("Exception:printResult:  " + Log.getStackTraceString(e))
            }
            printer.d("ErrorResult: $sb")
        }
    }

    /**
     * Reads the body the same way but returns the text instead of storing it. It returns "" for a
     * null body and the lines read so far if an IOException interrupts the read.
     */
    fun printResult(printer: Printer, responseBody: ResponseBody?): String {
        var errorResponse = ""
        if (responseBody != null) {
            val reader = BufferedReader(InputStreamReader(responseBody.byteStream()))
            val sb = StringBuilder()
            var line: String?
            try {
                while ((reader.readLine().also { line = it }) != null) {
                    sb.append(line).append('\n')
                }
            } catch (e: IOException) {
                printer.e("Exception:printResult:  " + Log.getStackTraceString(e))
            }
            printer.d("ErrorResult: $sb")
            errorResponse = sb.toString()
        }
        return errorResponse
    }

    /**
     * The TAG parameter hides the object's own TAG, so the caller's tag labels the log line;
     * clearing Const.iSdkResult drops the shared result for every later reader.
     */
    fun flushResult(TAG: String?, context: Context?) {
        val printer = Printer.getInstance(context)
        printer.d(TAG, "ISdkResult is flushed")
        Const.iSdkResult = null
    }

    /**
     * Encrypts the stored SDK id together with a fresh random from 0 until Const.RANDOM_RANGE. A
     * missing symmetric key or preferences throws NullPointerException at the !!, which the catch
     * turns into a null header.
     */
    fun generateAuthHeader(context: Context): String? {
        val printer = Printer.getInstance(context)
        appPref = AppSharedPreference.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadSymmetric()!!
            val random = generateRandom(Const.RANDOM_RANGE)
            val resp = JwtHelper.aesEncrypt(secretKey, appPref!!.getSDKId(), random)
            printer.d("AuthHeader: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: AuthHeader :  " + Log.getStackTraceString(e))
            null
        }
    }

    /**
     * Runs the same steps as generateAuthHeader and draws its own random number, so two calls use
     * different random inputs.
     */
    fun generateAuthDetailsHeader(context: Context): String? {
        val printer = Printer.getInstance(context)
        appPref = AppSharedPreference.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadSymmetric()!!
            val random = generateRandom(Const.RANDOM_RANGE)
            val resp = JwtHelper.aesEncrypt(secretKey, appPref!!.getSDKId(), random)
            printer.d("AuthHeader: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: AuthHeader :  " + Log.getStackTraceString(e))
            null
        }
    }

    /**
     * Encrypts the stored auth transaction id with uriCode under the general symmetric key; a null
     * uriCode is passed on to JwtHelper unchanged.
     */
    fun generateBody(context: Context, uriCode: String?): String? {
        val printer = Printer.getInstance(context)
        appPref = AppSharedPreference.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadSymmetric()!!
            printer.d("generateBody secretKey: $secretKey")
            printer.d("generateBody uriCode: $uriCode")
            val resp = JwtHelper.aesEncryptBody(secretKey, appPref!!.sdkIdAuthTransactionId, uriCode)
            printer.d("generateBody: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: generateBody :  " + Log.getStackTraceString(e))
            null
        }
    }

    /**
     * Encrypts the refresh token with the stored SDK id; only the encrypted result and the key
     * object are logged, not the raw token.
     */
    fun generateRefreshRequestBody(context: Context, refreshToken: String?): String? {
        val printer = Printer.getInstance(context)
        appPref = AppSharedPreference.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadSymmetric()!!
            printer.d("Refresh generateBody secretKey: $secretKey")
            // the refresh token itself is not written to the log
            printer.d("generateBody refreshToken received")
            val resp = JwtHelper.aesEncryptRefreshRequestBody(secretKey, refreshToken, appPref!!.getSDKId())
            printer.d("generateBody: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: generateBody :  " + Log.getStackTraceString(e))
            null
        }
    }


    /**
     * All four string arguments reach JwtHelper unchanged, including nulls; only the key comes
     * from storage.
     */
    fun generateTokenSharedCodeBody(context: Context, accessToken: String?, exchangeType: String?, market: String?, targetClientId: String?): String? {
        val printer = Printer.getInstance(context)
        appPref = AppSharedPreference.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadSymmetric()!!
            printer.d("TokenSharedCode generateBody secretKey: $secretKey")
            val resp = JwtHelper.aesEncryptTokenSharedCodeBody(secretKey, accessToken, exchangeType, market, targetClientId)
            printer.d("generateBody: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: generateBody :  " + Log.getStackTraceString(e))
            null
        }
    }

    /**
     * Needs no preferences; the body is built from refreshState and the general symmetric key
     * alone.
     */
    fun generateRefreshSymmetricKeyBody(context: Context, refreshState: String?): String? {
        val printer = Printer.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadSymmetric()!!
            printer.d("generateRefreshSymmetricKeyBody secretKey: $secretKey")
            val resp = JwtHelper.aesEncryptRefreshSymmetricKeyBody(secretKey, refreshState)
            printer.d("generateRefreshSymmetricKeyBody: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: generateRefreshSymmetricKeyBody :  " + Log.getStackTraceString(e))
            null
        }
    }


    /**
     * Wraps the biometric key challenge under the general symmetric key, not the biometric one,
     * which generateApproveAuthBody and generateBioRefreshSymmetricKeyBody use.
     */
    fun generateBiometricSymKeyBody(context: Context, biometricKeyChallenge: String?): String? {
        val printer = Printer.getInstance(context)
        appPref = AppSharedPreference.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadSymmetric()!!
            printer.d("generateBiometricSymKeyBody secretKey: $secretKey")
            val resp = JwtHelper.aesEncryptBiometricSymKeyBody(secretKey, biometricKeyChallenge)
            printer.d("generateBiometricSymKeyBody: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: generateBiometricSymKeyBody :  " + Log.getStackTraceString(e))
            null
        }
    }

    /**
     * The two arguments are logged before the try, so they are printed even when encryption then
     * fails.
     */
    fun generateApproveAuthBody(context: Context, encryptedAuthenticationChallenge: String?, authType: String?): String? {
        val printer = Printer.getInstance(context)
        appPref = AppSharedPreference.getInstance(context)
        printer.i("authChallenge: ", encryptedAuthenticationChallenge)
        printer.i("authType: ", authType)
        return try {
            // The key comes from loadBiometricSymmetricKey and is handed to JwtHelper as returned,
            // without the !! the other builders apply.
            val secretKey = ServerKeys(context).loadBiometricSymmetricKey()
            printer.d("generateApproveAuthBody secretKey: $secretKey")
            val resp = JwtHelper.aesEncryptApproveAuthBody(secretKey, encryptedAuthenticationChallenge, authType)
            printer.d("generateApproveAuthBody: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: generateApproveAuthBody :  " + Log.getStackTraceString(e))
            null
        }
    }

    /**
     * Uses the biometric symmetric key; if it is absent, the !! throws and the method returns
     * null.
     */
    fun generateBioRefreshSymmetricKeyBody(context: Context, refreshState: String?): String? {
        val printer = Printer.getInstance(context)
        return try {
            val secretKey: SecretKey = ServerKeys(context).loadBiometricSymmetricKey()!!
            printer.d("generateBioRefreshSymmetricKeyBody secretKey: $secretKey")
            val resp = JwtHelper.aesEncryptBioRefreshSymmetricKeyBody(secretKey, refreshState)
            printer.d("generateBioRefreshSymmetricKeyBody: $resp")
            return resp
        } catch (e: Exception) {
            printer.e("Exception: generateBioRefreshSymmetricKeyBody :  " + Log.getStackTraceString(e))
            null
        }
    }

    /**
     * Returns Const.ROOTED on the first match, else Const.NON_ROOTED. The first loop looks for a
     * file named su in each listed directory; the second looks for the listed packages.
     */
    fun isRooted(context: Context): String? {
        val printer = Printer.getInstance(context)
        val paths = arrayOf("/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/xbin/")
        for (path in paths) {
            if (File(path + "su").exists()) {
                printer.d("Device isRooted: Found root binary at $path"+"su")
                return Const.ROOTED
            }
        }
        val pm: PackageManager = context.packageManager
        val packages = arrayOf("com.noshufou.android.su.elite", "com.noshufou.android.su", "com.yellowes.su", "com.koushikdutta.superuser", "com.thirdparty.superuser", "eu.chainfire.supersu")
        for (packageName in packages) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed;
                // swallowing it moves on to the next name.
                pm.getPackageInfo(packageName, 0)
                printer.d("Device isRooted: Found root management application $packageName")
                return Const.ROOTED
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
        }
        return Const.NON_ROOTED
    }

    /**
     * Fully clears tokens and biometric state and marks a logout. It is the only reset that
     * carries the token subject forward before clearing biometric data.
     */
    fun clearBiometricAndTokensData(context: Context) {
        val pref = AppSharedPreference.getInstance(context)
        val printer = Printer.getInstance(context)
        printer.d("calling clearBiometricAndTokensData. reset biometric flags")

        // Removes the access token, its type, expiry, the refresh token and its creation time;
        // ACCESS_TOKEN_SUB is not in this list, so the next step can still write it.
        pref!!.remove(Prefs.ACCESS_TOKEN, Prefs.ACCESS_TOKEN_TYPE, Prefs.REFRESH_TOKEN, Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS, Prefs.REFRESH_TOKEN_GENERATED_AT)

        /** store the access token sub **/
        if(TextUtils.isEmpty(pref.newSub)) pref.set(Prefs.ACCESS_TOKEN_SUB, pref.accessTokenSub!!) else pref.set(Prefs.ACCESS_TOKEN_SUB, pref.newSub!!)

        /** remove encrypted biometric string, biometric symmetric key & challenge **/
        pref.remove(Prefs.ENCRYPTED_BIOMETRIC_STRING, Prefs.BIOMETRIC_SYMMETRIC_KEY, Prefs.BIOMETRIC_KEY_CHALLENGE)

        pref.set(Prefs.BIOMETRIC_DISABLED, true)
        pref.set(Prefs.BIOMETRIC_ONBOARDED, false)
        pref.setUseBiometrics(false)

        // These flags are process-wide statics, so resetting them stops later flows from acting as
        // if biometric enable or onboarding were still under way.
        Const.fromBiometricsEnable = false
        Const.onBoardBiometrics = false
        try {
            // A KeyStoreException is only logged and the reset goes on, so the preferences still
            // say biometrics are disabled even if the key could not be deleted.
            AndroidKeyStore.deleteKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        } catch (e: KeyStoreException) {
            printer.e("KeyStoreException in keyRefreshFailResetSdk " + Log.getStackTraceString(e))
        }

        // Logout success is recorded before cookie removal starts; the thread runs on its own, so
        // this method returns before the cookies are gone.
        pref.setLogoutSuccess(true)
        val removeCookiesThread = RemoveCookiesThread(context)
        removeCookiesThread.start()
    }

    /***
     *  Clears biometric keys & auth tokens and resets the biometric flags, without marking the user as logged out.
     */
    fun bioKeyRefreshFailResetSdk(context: Context) {
        val pref = AppSharedPreference.getInstance(context)
        val printer = Printer.getInstance(context)
        printer.d("calling keyRefreshFailResetSdk")

        // clearBiometricKeyAndTokens stands in for the explicit removals in
        // clearBiometricAndTokensData, and ACCESS_TOKEN_SUB is not rewritten here.
        pref?.clearBiometricKeyAndTokens()   // remove biometric keys & auth tokens

        // From here on the steps match keyRefreshFailResetSdk; the only difference is that
        // setLoginComplete(false) is not called.
        pref!!.set(Prefs.BIOMETRIC_DISABLED, true)
        pref.set(Prefs.BIOMETRIC_ONBOARDED, false)
        pref.setUseBiometrics(false)

        Const.fromBiometricsEnable = false
        Const.onBoardBiometrics = false
        try {
            AndroidKeyStore.deleteKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        } catch (e: KeyStoreException) {
            printer.e("KeyStoreException in keyRefreshFailResetSdk " + Log.getStackTraceString(e))
        }

        pref.setLogoutSuccess(true)
        val removeCookiesThread = RemoveCookiesThread(context)
        removeCookiesThread.start()
    }

    /***
     *  Clears keys, biometric flags and auth tokens from keystore and secure storage, and marks the user as logged out.
     */
    fun keyRefreshFailResetSdk(context: Context) {
        val pref = AppSharedPreference.getInstance(context)
        val printer = Printer.getInstance(context)
        printer.d("calling keyRefreshFailResetSdk")

        pref?.clearBiometricKeyAndTokens()   // remove biometric keys & auth tokens

        // This setLoginComplete(false) call is the single step that bioKeyRefreshFailResetSdk
        // leaves out.
        pref!!.setLoginComplete(false)  // mark as logout

        pref.set(Prefs.BIOMETRIC_DISABLED, true)
        pref.set(Prefs.BIOMETRIC_ONBOARDED, false)
        pref.setUseBiometrics(false)

        Const.fromBiometricsEnable = false
        Const.onBoardBiometrics = false
        try {
            AndroidKeyStore.deleteKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
        } catch (e: KeyStoreException) {
            printer.e("KeyStoreException in keyRefreshFailResetSdk " + Log.getStackTraceString(e))
        }

        pref.setLogoutSuccess(true)
        val removeCookiesThread = RemoveCookiesThread(context)
        removeCookiesThread.start()
    }

    /*remove some unwanted strings in JSON to convert in data class*/
    fun replaceJSONStrings(json: String?): String {
        // Removes every backslash, then unwraps quoted objects. {"a":"{\"b\":1}"} becomes
        // {"a":"{"b":1}"} and then {"a":{"b":1}}. Backslashes inside ordinary string values are
        // lost too, and a null input throws at the !!. The contains checks only skip needless
        // replace work.
        var json = json!!
        if (json.contains("\\")) {
            json = json.replace("\\", "")
        }
        if (json.contains("}\"")) {
            json = json.replace("}\"", "}")
        }
        if (json.contains("\"{")) {
            json = json.replace("\"{", "{")
        }
        return json
    }

    /**
     * Writes the request into an okio Buffer and reads it back as UTF-8. A null body gives "", and
     * an IOException gives the literal "did not work". The finally block closes the buffer on
     * every path, including the early return.
     */
    fun bodyToString(request: RequestBody?) : String {
        val buffer = Buffer()
        return try {
            if (request == null) return ""
            request.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: IOException) {
            "did not work"
        } finally {
            buffer.close()
        }
    }

    /**
     * Fits the key string's UTF-8 bytes into exactly 16 bytes. Shorter keys are padded with zeros,
     * so "abc" gives 3 bytes then 13 zeros, and longer keys are cut to their first 16 bytes. Key
     * strings that share their first 16 bytes therefore act as the same key, and a null key throws
     * at the !!.
     */
    private fun getKeyBytes(encryptionKey: String?): ByteArray {
        val keyBytes = ByteArray(16)
        val parameterKeyBytes = encryptionKey!!.toByteArray(StandardCharsets.UTF_8)
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, min(parameterKeyBytes.size, keyBytes.size))
        return keyBytes
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class, InvalidAlgorithmParameterException::class, IllegalBlockSizeException::class, BadPaddingException::class)
    fun encrypt(value: String, key: String?): String {
        val plainTextbytes = value.toByteArray(StandardCharsets.UTF_8)
        val keyBytes = getKeyBytes(key)
        val cipher = Cipher.getInstance(Aes.TRANSFORMATION)
        // The same 16 bytes serve as both key and IV, so a given value and key always encrypt to
        // the same text; the result is Base64 with the DEFAULT flag, which inserts line breaks.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, Aes.ALGORITHM), IvParameterSpec(keyBytes))
        val encryptedBytes = cipher.doFinal(plainTextbytes)
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    @Throws(GeneralSecurityException::class)
    fun decrypt(encryptedText: String?, key: String?): String {
        // Base64.DEFAULT decoding accepts the line breaks that encrypt adds; decrypting needs a
        // key string whose 16 derived bytes match those used by encrypt.
        val cipherTextBytes = Base64.decode(encryptedText, Base64.DEFAULT)
        val keyBytes = getKeyBytes(key)
        val cipher = Cipher.getInstance(Aes.TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, Aes.ALGORITHM), IvParameterSpec(keyBytes))
        val decryptedBytes = cipher.doFinal(cipherTextBytes)
        return String(decryptedBytes, StandardCharsets.UTF_8)
    }

    /**
     * The pattern puts day of month before month, and the device's default time zone applies
     * because none is set.
     */
    fun getDate(timeInMillis: Long): String {
        val date = Date(timeInMillis)
        val simpleDateFormat = SimpleDateFormat("yyyy-dd-MM", Locale.US)
        return simpleDateFormat.format(date)
    }

    /**
     * Compares now with the stored expiry in epoch milliseconds, so a time equal to the expiry is
     * not yet expired. Missing preferences or a null expiry throw at the !!.
     */
    fun isRefreshStateExpired(context: Context): Boolean {
        val pref = AppSharedPreference.getInstance(context)
        val refreshStateExpiry : Long = pref!!.refreshStateExpiry!!
        Log.i(TAG, "refreshStateExpiry:: $refreshStateExpiry")
        Log.i(TAG, "System.currentTimeMillis():: " + System.currentTimeMillis())
        return System.currentTimeMillis() > refreshStateExpiry
    }

    /**
     * Same comparison as isRefreshStateExpired, against the biometric refresh-state expiry.
     */
    fun isBiometricRefreshStateExpired(context: Context): Boolean {
        val pref = AppSharedPreference.getInstance(context)
        val bioRefreshStateExpiry : Long = pref!!.bioRefreshStateExpiry!!
        Log.i(TAG, "bioRefreshStateExpiry:: $bioRefreshStateExpiry")
        Log.i(TAG, "System.currentTimeMillis():: " + System.currentTimeMillis())
        return System.currentTimeMillis() > bioRefreshStateExpiry
    }

    /**
     * Same comparison, against the stored biometric symmetric key expiry.
     */
    fun isBiometricSymmetricExpired(context: Context): Boolean {
        val pref = AppSharedPreference.getInstance(context)
        val bioSymmKeyExpiry : Long = pref!!.getBiometricSymmetricKeyExpiry()!!
        Log.i(TAG, "bioSymmKeyExpiry:: $bioSymmKeyExpiry")
        Log.i(TAG, "System.currentTimeMillis():: " + System.currentTimeMillis())
        return System.currentTimeMillis() > bioSymmKeyExpiry
    }

    /**
     * Same strict comparison against the general symmetric key expiry, without the logging the
     * other expiry checks do.
     */
    fun isSymmetricExpired(context: Context) : Boolean {
        val pref = AppSharedPreference.getInstance(context)
        val symmetricKeyStateExpiry : Long = pref!!.symmetricKeyExpiry!!
        return System.currentTimeMillis() > symmetricKeyStateExpiry
    }

    /**
     * Gives a 24-hour timestamp with seconds in the device's current time zone and locale.
     */
    fun getHumanReadableDate(timeInMillis: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getDefault()
        return simpleDateFormat.format(Date(timeInMillis))
    }

    /**
     * A null context gives false, and so does any result other than SUCCESS, such as a service
     * that needs an update.
     */
    fun isGmsAvailable(context: Context?): Boolean {
        if(context == null) return false
        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        return availability == ConnectionResult.SUCCESS
    }

    fun isHmsAvailable(context: Context?): Boolean {
        if(context == null) return false
        val availability = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
        // The Huawei availability code is compared with the Google ConnectionResult.SUCCESS
        // constant, so only that value counts as available.
        return availability == ConnectionResult.SUCCESS
    }
}
