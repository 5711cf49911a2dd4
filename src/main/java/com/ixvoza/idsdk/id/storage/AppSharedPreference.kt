/*
 * Keeps the SDK's session, token, biometric and configuration values in one encrypted
 * SharedPreferences file, reached through a single lazily created object. getInstance builds that
 * object under a lock and runs initialize once, which picks a master key alias, opens the "id_sdk"
 * EncryptedSharedPreferences file and keeps one shared Editor. Setters write through that shared
 * editor and most commit synchronously; getters read through the preferences handle and fall back
 * to per-key defaults. Both handles live in the companion object, so if initialize throws they
 * stay null: setters then do nothing and getters return their fallback values.
 */
package com.ixvoza.idsdk.id.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.security.crypto.MasterKeys
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.utils.EnvironmentType
import java.util.Collections

/**
 * The private constructor means instances come only from getInstance, so every caller shares the
 * same object and the same two storage handles.
 */
class AppSharedPreference private constructor() {

  /**
   * Runs while holding lockObj. Any exception is printed and swallowed, so a failed key or file
   * setup leaves sharedPreferencesInstance and editor null instead of failing the caller.
   */
  private fun initialize(context: Context) {
    synchronized(lockObj) {
      try {
        // Chooses the master key alias by API level before the encrypted file is opened.
        val masterKeys: String =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
          } else {
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
              .toString()
          }

        // Key names are encrypted with deterministic AES256-SIV, so the same name always maps to
        // the same stored entry and can be looked up. Values use AES256-GCM.
        sharedPreferencesInstance = EncryptedSharedPreferences.create(
          "id_sdk",
          masterKeys,
          context,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        // This one Editor is reused by every setter. Puts made through it stay pending until some
        // later call commits or applies.
        editor = sharedPreferencesInstance!!.edit()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  fun remove(key: String?) {
    // If initialization failed, editor is null and the removal is silently skipped.
    editor?.run {
      remove(key)
      commit()
    }
  }

  /**
   * Lets callers write prefs["key"] = value. The pair is wrapped in a one-entry map and passed to
   * the batch setter, so the same type dispatch applies.
   */
  operator fun set(name: String, value: Any) {
    val map = Collections.singletonMap(name, value)
    set(map)
  }

  /**
   * Chooses the put method from each value's runtime type. For example, mapOf("a" to 1, "b" to
   * SomeEnum.X) stores the int 1 and the string "X". Any other type is stored as its toString(),
   * so it reads back only as a String.
   */
  fun set(nameValuePairs: Map<String, Any>) {
    editor?.run {
      for ((key, v) in nameValuePairs) {
        when (v) {
          is Boolean -> putBoolean(key, v)
          is Int -> putInt(key, v)
          is Float -> putFloat(key, v)
          is Long -> putLong(key, v)
          is String -> putString(key, v)
          is Set<*> -> {
            // The cast is unchecked, so element types are not verified at this point.
            @Suppress("UNCHECKED_CAST")
            val list = v as Set<String>
            putStringSet(key, list)}

          is Enum<*> -> putString(key, v.name)
          else -> putString(key, v.toString())
        }
      }
      // One commit covers the whole map, so all pairs are written in a single synchronous write.
      commit()
    }
  }

  /**
   * Commits after each key, so every removal is persisted on its own write.
   */
  fun remove(vararg keys: String) {
    for (key in keys) {
      editor?.remove(key)?.commit()
    }
  }

  /**
   * A non-empty `from` sets Const.isFromChangeEnvOrLoa to true, and an empty one sets it to false.
   * Only "changeEnvOrLoa", matched case-insensitively, keeps the proof id. Every other path wipes
   * the whole file.
   */
  fun clearAllPreferences(from: String) {
    editor?.run {
      if (!TextUtils.isEmpty(from)) {
        // Set for any non-empty `from`, even values other than "changeEnvOrLoa".
        Const.isFromChangeEnvOrLoa = true
        if (from.equals("changeEnvOrLoa", ignoreCase = true)) {
          // Keep the proof id across an environment or LoA change
          val proofId = proofId
          // The proof id was read before this clear. Editor.clear() is applied before the puts in
          // the same commit no matter the call order, so the restored proof id survives.
          clear()
          putString(Prefs.PROOF_ID, proofId)
          commit()
        } else {
          clear()
          commit()
        }
      } else {
        Const.isFromChangeEnvOrLoa = false
        clear()
        commit()
      }
    }
  }

  /**
   * Wipes everything except the proof id, like the "changeEnvOrLoa" branch, but leaves
   * Const.isFromChangeEnvOrLoa unchanged.
   */
  fun clearAllPrefsData() {
    editor?.run {
      val proofId = proofId
      clear()
      putString(Prefs.PROOF_ID, proofId)
      commit()
    }
  }

  fun clearBiometricKeys() {
    // A single String argument resolves to the non-vararg remove overload, so each key is removed
    // and committed separately.
    remove(Prefs.ENCRYPTED_BIOMETRIC_STRING)
    remove(Prefs.BIOMETRIC_SYMMETRIC_KEY)
  }

  fun clearBiometricKeyAndTokens() {
    remove(Prefs.ENCRYPTED_BIOMETRIC_STRING)
    remove(Prefs.BIOMETRIC_SYMMETRIC_KEY)

    // Removes the token entries and the biometric key challenge, committing once per key. The
    // biometric auth challenge entry is not touched.
    remove(
      Prefs.ACCESS_TOKEN,
      Prefs.ACCESS_TOKEN_TYPE,
      Prefs.REFRESH_TOKEN,
      Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS,
      Prefs.ACCESS_TOKEN_SUB,
      Prefs.ACCESS_TOKEN_ACR,
      Prefs.REFRESH_TOKEN_GENERATED_AT,
      Prefs.BIOMETRIC_KEY_CHALLENGE,
      Prefs.NEW_SUB
    )
  }

  fun setAppStatus(appStatus: String?) {
    editor?.run {
      putString(Prefs.APP_STATUS, appStatus)
      commit()
    }
  }

  val appStatus: String?
    get() {
      // Because run is inline, this return exits the getter itself. The trailing return runs only
      // when the store was never opened.
      sharedPreferencesInstance?.run {
        return getString(Prefs.APP_STATUS, "")
      }
      return ""
    }

  fun setEnvironment(environment: String?) {
    editor?.run {
      putString(Prefs.ENVIRONMENT, environment)
      commit()
    }
  }

  /**
   * Falls back to the PROD name both when the key is absent and when the store is unavailable.
   */
  val environment: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ENVIRONMENT, EnvironmentType.PROD.name)
      }
      return EnvironmentType.PROD.name
    }

  fun setHostAppName(hostAppName: String?) {
    editor?.run {
      putString(Prefs.HOST_APP_NAME, hostAppName)
      commit()
    }
  }

  val hostAppName: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.HOST_APP_NAME, "")
      }
      return ""
    }

  fun setProofId(id: String?) {
    editor?.run {
      putString(Prefs.PROOF_ID, id)
      commit()
    }
  }

  val proofId: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.PROOF_ID, "")
      }
      return ""
    }

  fun setReferenceId(referenceId: String?) {
    editor?.run {
      putString(Prefs.REFERENCE_ID, referenceId)
      commit()
    }
  }

  val referenceId: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.REFERENCE_ID, "")
      }
      return ""
    }

  fun setCertificateJsonStr(certJSonStr: String?) {
    editor?.run {
      putString(Prefs.CERT, certJSonStr)
      commit()
    }
  }

  fun setNewCertificateHashStoredDate(date: String?) {
    editor?.run {
      putString(Prefs.NEW_HASHES_STORED_DATE, date)
      commit()
    }
  }

  val newCertificateHashStoredDate: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.NEW_HASHES_STORED_DATE, "")
      }
      return ""
    }


  val certificateJsonStr: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.CERT, "")
      }
      return ""
    }

  fun setAppClientId(appClientId: String?) {
    editor?.run {
      putString(Prefs.APP_CLIENT_ID_KEY, appClientId)
      commit()
    }
  }

  val appClientId: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.APP_CLIENT_ID_KEY, "")
      }
      return ""
    }

  fun setSDKId(sdkId: String?) {
    editor?.run {
      putString(Prefs.SDK_ID, sdkId)
      commit()
    }
  }

  fun getSDKId(): String? {
    sharedPreferencesInstance?.run {
      return getString(Prefs.SDK_ID, "")
    }
    return ""
  }

  /**
   * A non-null view of getSDKId that turns a null result into "".
   */
  val sdkId: String get() = getSDKId() ?: ""

  fun setSdkIdAuthTransactionId(authTransactionId: String?) {
    editor?.run {
      putString(Prefs.SDKID_AUTH_TRX_ID, authTransactionId)
      commit()
    }
  }

  /**
   * Unlike most string getters, this one defaults to null rather than "".
   */
  val sdkIdAuthTransactionId: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.SDKID_AUTH_TRX_ID, null)
      }
      return null
    }

  fun setCurrentSDKVersion(sdkVersion: String?) {
    editor?.run {
      putString(Prefs.SDK_CURRENT_VERSION, sdkVersion)
      commit()
    }
  }

  val currentSDKVersion: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.SDK_CURRENT_VERSION, "")
      }
      return ""
    }

  fun setAccessToken(accessToken: String?) {
    editor?.run {
      putString(Prefs.ACCESS_TOKEN, accessToken)
      commit()
    }
  }

  fun setAuthConfig(authConfig: String?) {
    editor?.run {
      putString(Prefs.AUTH_CONFIG, authConfig)
      commit()
    }
  }

  val authConfig: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.AUTH_CONFIG, "")
      }
      return ""
    }

  val accessToken: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ACCESS_TOKEN, "")
      }
      return ""
    }

  fun setAcrValues(acrValues: String?) {
    editor?.run {
      putString(Prefs.ACR_VALUES_KEY, acrValues)
      commit()
    }
  }

  /**
   * Returns "" when the key is missing but null when the store is unavailable. The same pattern
   * applies to authClientId below.
   */
  val acrValues: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ACR_VALUES_KEY, "")
      }
      return null
    }


  val authClientId: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.AUTH_CLIENT_ID, "")
      }
      return null
    }

  fun setChannelId(channelId: String?) {
    editor?.run {
      putString(Prefs.CHANNEL_ID_KEY, channelId)
      commit()
    }
  }

  val channelId: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.CHANNEL_ID_KEY, "")
      }
      return ""
    }

  /**
   * Writes the same REFRESH_STATE key as setRefreshState, so channelKeyRefreshState and
   * refreshState always read the same value.
   */
  fun setChannelKeyRefreshState(refreshState: String?) {
    editor?.run {
      putString(Prefs.REFRESH_STATE, refreshState)
      commit()
    }
  }

  val channelKeyRefreshState: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.REFRESH_STATE, "")
      }
      return ""
    }

  fun setLogsEnabled(enable: Boolean) {
    editor?.run {
      putBoolean(Prefs.LOGS_ENABLED, enable)
      commit()
    }
  }

  /**
   * Defaults to true when the key has never been written, but returns false when the store is
   * unavailable.
   */
  fun isLogsEnabled(): Boolean {
    sharedPreferencesInstance?.run {
      return getBoolean(Prefs.LOGS_ENABLED, true)
    }
    return false
  }

  fun setLoginComplete(isComplete: Boolean) {
    editor?.run {
      putBoolean(Prefs.LOGIN_COMPLETE, isComplete)
      commit()
    }
  }

  fun isLoginComplete(): Boolean {
      sharedPreferencesInstance?.run {
        return getBoolean(Prefs.LOGIN_COMPLETE, false)
      }
      return false
    }

  /**
   * The array must be non-null, since `!!` throws otherwise. The count goes under SCOPES_KEY +
   * "_size" and each element under SCOPES_KEY + "_" + index, with a commit after each element. For
   * example, ["openid", "email"] writes size 2 plus indices _0 and _1.
   */
  fun setScopes(scopes: Array<String>?) {
    editor?.run {
      putInt(Prefs.SCOPES_KEY + SIZE, scopes!!.size)
      for (i in scopes.indices) putString(
        Prefs.SCOPES_KEY + "_" + i,
        scopes[i]
      ).commit()
    }
  }

  /**
   * Rebuilds the array from the stored size, so entries left at higher indices by an earlier,
   * longer list are ignored. A missing element yields null in its slot, and a missing size yields
   * an empty array.
   */
  val scopes: Array<String?>?
    get() {
      sharedPreferencesInstance?.run {
        val size = getInt(Prefs.SCOPES_KEY + SIZE, 0)
        val array = arrayOfNulls<String>(size)
        for (i in 0 until size) array[i] = getString(
          Prefs.SCOPES_KEY + "_" + i, null
        )
        return array
      }
      return null
    }

  val isForceAuthenticate: Boolean
    get() {
      sharedPreferencesInstance?.run {
        return getBoolean(Prefs.IS_FORCE_AUTHENTICATE, false)
      }
      return false
    }

  fun setResetSDkSuccess(flag: Boolean) {
    editor?.run {
      putBoolean(Prefs.IS_RESET_SDK_SUCCESS, flag)
      commit()
    }
  }

  fun setLogoutSuccess(flag: Boolean) {
    editor?.run {
      putBoolean(Prefs.IS_LOGOUT_SUCCESS, flag)
      commit()
    }
  }

  val isLogoutSuccess: Boolean
    get() {
      sharedPreferencesInstance?.run {
        return getBoolean(Prefs.IS_LOGOUT_SUCCESS, false)
      }
      return false
    }

  val isResetSDkSuccess: Boolean
    get() {
      sharedPreferencesInstance?.run {
        return getBoolean(Prefs.IS_RESET_SDK_SUCCESS, false)
      }
      return false
    }

  fun setBasicInit(basicInitStatus: String?) {
    editor?.run {
      putString(Prefs.BASIC_INIT_DONE, basicInitStatus)
      commit()
    }
  }

  val basicInit: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.BASIC_INIT_DONE, "")
      }
      return ""
    }

  fun setAecIdGroup(aecIdGroup: String?) {
    editor?.run {
      putString(Prefs.AECID_GROUP, aecIdGroup)
      commit()
    }
  }

  val aecIdGroup: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.AECID_GROUP, "")
      }
      return ""
    }

  fun setServerSymmetricKey(serverSymmetricKey: String?) {
    editor?.run {
      putString(Prefs.SERVER_SYMMETRIC_KEY, serverSymmetricKey)
      commit()
    }
  }

  val serverSymmetricKey: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.SERVER_SYMMETRIC_KEY, "")
      }
      return ""
    }

  /**
   * Uses apply instead of commit: the in-memory value changes at once and the disk write happens
   * asynchronously.
   */
  fun setEnvironmentUrl(environmentUrl: String?) {
    editor?.run {
      putString(Prefs.ENV_URL, environmentUrl)
      apply()
    }
  }

  val environmentUrl: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ENV_URL, "")
      }
      return ""
    }

  val isShowBioOnAppLaunch: Boolean
    get() {
      sharedPreferencesInstance?.run {
        return getBoolean(Prefs.SHOW_BIO_ON_APP_LAUNCH, false)
      }
      return false
    }

  fun setMarket(market: String?) {
    editor?.run {
      putString(Prefs.MARKET, market)
      commit()
    }
  }

  val market: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.MARKET, "")
      }
      return ""
    }

  fun setAecIdMarket(aecIdMarket: String?) {
    editor?.run {
      putString(Prefs.AECID_MARKET, aecIdMarket)
      commit()
    }
  }

  val aecIdMarket: String?
    get() {
      sharedPreferencesInstance?.run {
          return getString(Prefs.AECID_MARKET, "")
      }
      return ""
    }

  val isBiometricOnBoarded: Boolean
    get() {
      sharedPreferencesInstance?.run {
        return getBoolean(Prefs.BIOMETRIC_ONBOARDED, false)
      }
      return false
    }

  fun setUseBiometrics(onboard: Boolean) {
    editor?.run {
      putBoolean(Prefs.USE_BIOMETRICS, onboard)
      commit()
    }
  }

  /**
   * Exposes the shared editor. Edits made through it share pending state with this class's setters
   * and are written by whichever call commits next.
   */
  fun getEditor(): SharedPreferences.Editor? {
    return editor
  }

  val accessTokenAcr: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ACCESS_TOKEN_ACR, "")
      }
      return ""
    }

  fun setEncryptedBiometricString(encryptedString: String?) {
    editor?.run {
      putString(Prefs.ENCRYPTED_BIOMETRIC_STRING, encryptedString)
      commit()
    }
  }

  val encryptedBiometricString: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ENCRYPTED_BIOMETRIC_STRING, null)
      }
      return null
    }

  val accessTokenSub: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ACCESS_TOKEN_SUB, "")
      }
      return ""
    }

  val newSub: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.NEW_SUB, "")
      }
      return ""
    }


  val accessTokenType: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.ACCESS_TOKEN_TYPE, "")
      }
      return ""
    }

  val refreshToken: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.REFRESH_TOKEN, "")
      }
      return ""
    }

  val accessTokenExpiry: Long
    get() {
      sharedPreferencesInstance?.run {
        return getLong(Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS, 0L)
      }
      return 0L
    }

  fun setBiometricRefreshState(biometricRefreshState: String?) {
    editor?.run {
      putString(Prefs.BIOMETRIC_REFRESH_STATE, biometricRefreshState)
      commit()
    }
  }

  val biometricRefreshState: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.BIOMETRIC_REFRESH_STATE, "")
      }
      return ""
    }

  /**
   * The expiry must be non-null because of `!!`. The same holds for the other expiry setters
   * below.
   */
  fun setBioRefreshStateExpiry(expiry: Long?) {
    editor?.run {
      putLong(Prefs.BIOMETRIC_REFRESH_STATE_EXPIRY, expiry!!)
      commit()
    }
  }

  /**
   * Declared nullable, but the shown paths return only a stored long or 0L.
   */
  val bioRefreshStateExpiry: Long?
    get() {
      sharedPreferencesInstance?.run {
        return getLong(Prefs.BIOMETRIC_REFRESH_STATE_EXPIRY, 0L)
      }
      return 0L
    }

  /**
   * Shares the REFRESH_STATE key with setChannelKeyRefreshState.
   */
  fun setRefreshState(refreshState: String?) {
    editor?.run {
      putString(Prefs.REFRESH_STATE, refreshState)
      commit()
    }
  }

  val refreshState: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.REFRESH_STATE, "")
      }
      return ""
    }

  /**
   * Stored under REFRESH_STATE_EXPIRY. A reader sees 0L until this has been written.
   */
  fun setRefreshStateExpiry(expiry: Long?) {
    editor?.run {
      putLong(Prefs.REFRESH_STATE_EXPIRY, expiry!!)
      commit()
    }
  }

  val refreshStateExpiry: Long?
    get() {
      sharedPreferencesInstance?.run {
        return getLong(Prefs.REFRESH_STATE_EXPIRY, 0L)
      }
      return 0L
    }

  fun setSymmetricKeyExpiry(expiry: Long?) {
    editor?.run {
      putLong(Prefs.SYMMETRIC_KEY_EXPIRY, expiry!!)
      commit()
    }
  }

  val symmetricKeyExpiry: Long?
    get() {
      sharedPreferencesInstance?.run {
        return getLong(Prefs.SYMMETRIC_KEY_EXPIRY, 0L)
      }
      return 0L
    }

  /**
   * This entry is one of the two removed by clearBiometricKeys and clearBiometricKeyAndTokens.
   */
  fun setBiometricServerSymmetricKey(biometricServerSymmetricKey: String?) {
    editor?.run {
      putString(Prefs.BIOMETRIC_SYMMETRIC_KEY, biometricServerSymmetricKey)
      commit()
    }
  }

  val biometricServerSymmetricKey: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.BIOMETRIC_SYMMETRIC_KEY, "")
      }
      return ""
    }

  fun setBiometricSymmetricKeyExpiry(expiry: Long?) {
    editor?.run {
      putLong(Prefs.BIOMETRIC_SYMMETRIC_KEY_EXPIRY, expiry!!)
      commit()
    }
  }

  /**
   * Returns 0L both when the key is missing and when the store is unavailable.
   */
  fun getBiometricSymmetricKeyExpiry(): Long? {
    sharedPreferencesInstance?.run {
      return getLong(Prefs.BIOMETRIC_SYMMETRIC_KEY_EXPIRY, 0L)
    }
    return 0L
  }

  fun setBiometricAuthChallenge(challenge: String?) {
    editor?.run {
      putString(Prefs.BIOMETRIC_AUTH_CHALLENGE, challenge)
      commit()
    }
  }

  /**
   * Reads BIOMETRIC_KEY_CHALLENGE, which is a different key from the BIOMETRIC_AUTH_CHALLENGE
   * written by setBiometricAuthChallenge. Returns null only when the store is unavailable.
   */
  val biometricKeyChallenge: String?
    get() {
      sharedPreferencesInstance?.run {
        return getString(Prefs.BIOMETRIC_KEY_CHALLENGE, "")
      }
      return null
    }

  /**
   * Reads the value written by setBiometricAuthChallenge, returning "" when it is absent.
   */
  fun getBiometricAuthChallenge(): String? {
    sharedPreferencesInstance?.run {
      return getString(Prefs.BIOMETRIC_AUTH_CHALLENGE, "")
    }
    return ""
  }

  val isBiometricDisabled: Boolean
    get() {
      sharedPreferencesInstance?.run {
        return getBoolean(Prefs.BIOMETRIC_DISABLED, false)
      }
      return false
    }

  fun useBiometrics(): Boolean {
    sharedPreferencesInstance?.run {
      return getBoolean(Prefs.USE_BIOMETRICS, false)
    }
    return false
  }

  fun getSharedPreferencesInstance(): SharedPreferences? {
    return sharedPreferencesInstance
  }


  companion object {
    /**
     * Suffix added to SCOPES_KEY to name the entry holding the scope count.
     */
    private const val SIZE = "_size"

    /**
     * Volatile, so a thread that sees the field as non-null outside the lock also sees the
     * constructed object.
     */
    @Volatile
    private var instance: AppSharedPreference? = null
    /**
     * Static handles shared through the singleton. They stay null until initialize succeeds.
     */
    private var sharedPreferencesInstance: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    /**
     * Guards both instance creation and initialize. Monitors are reentrant, so initialize locking
     * again inside getInstance's block does not deadlock.
     */
    protected val lockObj = Any()
    /**
     * Double-checked locking: only the first successful call creates the instance and uses its
     * context. Later calls return the same object and ignore the context they pass.
     */
    fun getInstance(context: Context): AppSharedPreference {
      if (instance == null) {
        synchronized(lockObj) {
          if (instance == null) {
            instance = AppSharedPreference()
            instance!!.initialize(context)
          }
        }
      }
      return instance!!
    }

  }
}
