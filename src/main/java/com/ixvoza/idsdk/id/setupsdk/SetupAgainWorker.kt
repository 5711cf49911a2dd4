/*
 * Re-runs the two-step device setup with the server and stores the keys it returns. start() picks
 * the push service, and performSetupStartRequest posts a SetupBody carrying the client-setup RSA
 * public key. processSetupResponse decrypts the reply with the matching private key, stores the
 * sdkId and the server public key, and returns a JWE of the sdkId encrypted to that server key.
 * performSetupCompleteRequest sends that JWE, and processSetupCompleteResponse decrypts the
 * answer, saves the certificate hashes and symmetric keys, and reports code 5012. The handled end
 * paths call releaseInitLock and report through the iSdkResult callback, and many also post an
 * InitCompleteEvent.
 */
package com.ixvoza.idsdk.id.setupsdk

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.huawei.hms.api.HuaweiApiAvailability
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWEObject
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.eventbus.InitCompleteEvent
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.SetupBody
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.storage.AndroidKeyStore
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.utils.Device
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.InitSemaphore
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.Printer

import org.greenrobot.eventbus.EventBus

import org.json.JSONObject

import java.security.interfaces.RSAPublicKey
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Runs the SDK setup with the server again and refreshes the stored keys.
 */
class SetupAgainWorker(private val context: Context){

    /**
     * Prefix for the stack-trace logs written by the two response-processing methods.
     */
    companion object {
        private const val EXCEPTION_SETUP_WORKER = "Exception SetupWorker: "
    }

    /**
     * Assigned by each request method just before its call, so reading it before either method has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var apiService: IApiService

    /**
     * Sent as firebaseProjectNumber in every setup body.
     */
    private val gcmSenderId: String = "YOUR_GCM_SENDER_ID"
    /**
     * Event text posted through sendInitEvent on the failure paths.
     */
    private val setupFailed: String = "setupFailed"

    /**
     * Held by the caller while this worker runs, and released once, in releaseInitLock, on each
     * path that ends the setup.
     */
    private val idsdkSemaphore = InitSemaphore.getInstance(1)

    /**
     * Nullable but dereferenced with !!, so a null instance throws NullPointerException at its
     * first use.
     */
    private val appPref: AppSharedPreference? = AppSharedPreference.getInstance(context)

    private val gson: Gson = Gson()
    /**
     * Shared result. The start-request failure paths and both processing methods write into this
     * one instance, while performSetupCompleteRequest builds its own local Result for its error
     * replies.
     */
    private val result: Result = Result()

    private var proofId: String? = null

    /**
     * Set by processSetupResponse from the decrypted start reply, then sent by
     * performSetupCompleteRequest to identify the device.
     */
    private var sdkId: String? = null
    /**
     * Set by start() before the body is built, and read by createSetupRequestBody for
     * serviceApiAvailability and the package-name choice.
     */
    private var isFCMorHCM: String? = null

    /**
     * Looked up once, when the worker is built. A null map throws here, while a missing entry
     * leaves this null and every later ?.let skips the callback.
     */
    private val iSdkResult: ISdkResult? = Const.callBackMap!!.get(Const.INIT_KEY)
    private val printer : Printer? = Printer.getInstance(this.context)


    /**
     * Builds the start-request body and, as side effects, stores the new reference id, the channel
     * id and the SDK version in preferences. Each call makes a fresh random UUID reference id.
     */
    private fun createSetupRequestBody(key: RSAPublicKey): SetupBody {
        val publicKey = SetupBody.PublicKey(key)

        val setupRequestBody = SetupBody()
        // A single-element array holding the stored acr values.
        val supportedLoas = arrayOfNulls<String>(1)

        supportedLoas[0] = appPref!!.acrValues

        setupRequestBody.supportedLoas = supportedLoas

        setupRequestBody.referenceId = UUID.randomUUID().toString()
        printer!!.d("referenceId: " + setupRequestBody.referenceId)
        appPref.setReferenceId(setupRequestBody.referenceId)

        setupRequestBody.deviceOSVersion = Device.getOSVersion()

        appPref.setChannelId("channelId")
        printer!!.d("channelId = " + "channelId")
        setupRequestBody.channelId = "channelId"

        setupRequestBody.deviceModel = Device.getDeviceModel()

        setupRequestBody.deviceType = Const.DEVICE_TYPE

        setupRequestBody.market = appPref.market
        printer.d("preferences.getProofId() = " + appPref.proofId)
        setupRequestBody.proofId = appPref.proofId
        setupRequestBody.publicKey = publicKey
        setupRequestBody.encAlg = JwtHelper.getRsaJweAlgorithm()
        setupRequestBody.encMethod = JwtHelper.getRsaJweMethod()

        setupRequestBody.appName = Const.APP_NAME
        setupRequestBody.serviceApiAvailability = isFCMorHCM

        setupRequestBody.isPn = true
        // For example, brand "samsung" and model "SM-G991B" give "SAMSUNG SM-G991B". The
        // uppercasing uses the default locale.
        val deviceModel = Build.BRAND.uppercase(Locale.getDefault()) + " " + Build.MODEL
        printer.d("Device name from build api: $deviceModel")
        setupRequestBody.deviceName = deviceModel

        printer.d("SDK currentVersion :" + "1.0.50")
        appPref.setCurrentSDKVersion("1.0.50")
        setupRequestBody.sdkVersion = "1.0.50"
        setupRequestBody.firebaseProjectNumber = gcmSenderId

        printer.d("context.getPackageName(): " + context.packageName)
        // HCM is also chosen by start() when neither service is available, so that fallback sends
        // the fixed package name as well.
        if (setupRequestBody.serviceApiAvailability.equals(Const.HCM)) {
            setupRequestBody.packageName = "com.ixvoza.idsdk"
        } else {
            setupRequestBody.packageName = context.packageName
        }

        printer.d("ChannelID : " + appPref.channelId)
        return setupRequestBody
    }


    /**
     * this method is responsible for performing the network call to Server.
     */
    private fun performSetupCompleteRequest(jwtResponse: String?): Result {
        // A null client from getClient throws NullPointerException here.
        val client = RetrofitAppClient.getClient(context)
        apiService = client!!.create(IApiService::class.java)
        val result = Result()
        // execute() blocks the calling thread. An exception thrown here is not caught in this
        // method; it reaches the try in performSetupStartRequest, which reports it as "Error from
        // server".
        val response = apiService.completeSetup(sdkId, jwtResponse).execute()
        printer!!.d("************** 2nd Setup Completion API Call ***************** ")
        printer.d("SetupComplete Request url:" + response.raw().request().url())
        printer.d("SetupComplete Response: $response")
        printer.d("SetupComplete Response Code: " + response.code())
        // Retrofit fills body() only for 2xx replies, so a 201 or 202 reply takes the non-200
        // branch below while still having a body.
        if (response.body() != null) {

            if (response.code() != 200) {
                printer!!.w("SetupComplete Response Response: " + response.code())
                releaseInitLock()
                result.code = response.code()
                result.message = response.body()!!.getReason()
                result.reason = response.body()!!.getMessage()
                iSdkResult?.let {
                    printer.d("SetupComplete Response Error, sending callback")
                    it.onResult(result)
                }
                return result
            }
            val currentDate2 = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(Calendar.getInstance().time)
            printer!!.d("PERFORMANCE initializeSdk setupComplete api response received : $currentDate2")
            try {
                return processSetupCompleteResponse(response.body()!!.data)
            } catch (ex: Exception) {
                releaseInitLock()
                printer.e("Exception SetupComplete: " + Log.getStackTraceString(ex))
                result.code = ErrorCode.FAILURE_CODE
                result.message = "SetupComplete Error from server"
                sendInitEvent(setupFailed)
                iSdkResult?.let {
                    printer.d("SetupComplete Error from server, sending callback")
                    it.onResult(result)
                }
                return result
            }
        } else {
            printer.d("SetupComplete Call With Empty Response Body from server")
            releaseInitLock()
            try {
                val errorBodyResponse = response.errorBody()
                // The error body can be read only once, which string() does here. With reason "Bad
                // Request" and message "unknown id", the message becomes "Bad Request. unknown
                // id". A missing key throws JSONException and takes the generic message below.
                val errorStringResponse = errorBodyResponse!!.string()
                // An empty error body fails to parse and is reported by the catch below.
                val jsonObject = JSONObject(errorStringResponse)
                val reason = jsonObject.getString("reason")
                val message = jsonObject.getString("message")
                result.code = response.code()
                result.message = "$reason. $message"
                iSdkResult?.let {
                    printer.d("SetupComplete Call With Empty Response Body, sending callback")
                    it.onResult(result)
                }
                return result
            } catch (ex: Exception) {
                printer.e("SetupComplete API Call Exception: $ex")
                result.code = response.code()
                result.message = "SetupCompleteApi failed"
                iSdkResult?.let {
                    printer.d("SetupCompleteApi failed, sending callback")
                    it.onResult(result)
                }
                return result
            }
        }
    }

    /**
     * Performs initial state of running Setup
     */

    private suspend fun performSetupStartRequest(): Result {
        // Uses the CLIENT_SETUP key pair. Its private half later decrypts both server replies, so
        // the pair must stay unchanged between the two calls.
        val clientSetupPublicKey =
                AndroidKeyStore.getRsaPublicKey(Keys.CLIENT_SETUP, context)
        printer!!.d("clientSetupPublicKey : $clientSetupPublicKey")
        // This and the network call below sit outside the try, so their exceptions propagate to
        // the caller of start().
        val setupRequestBody = createSetupRequestBody(clientSetupPublicKey!!)

        val client = RetrofitAppClient.getClient(context)
        apiService = client!!.create(IApiService::class.java)

        val response = apiService.startSetup(setupRequestBody).execute()

        printer.d("************** 1st Setup API Call ***************** ")
        printer.d("Setup Request url:" + response.raw().request().url())
        printer.d("Setup Request Body: " + Utility.bodyToString(response.raw().request().body()))
        // Only exactly 200 continues; any other code, including other 2xx codes, goes to the else
        // branch.
        if (response.code() == 200) {
            val currentDate = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(Calendar.getInstance().time)
            printer.d("PERFORMANCE initializeSdk setup api response received : $currentDate")
            try {
                // The data string is the JWE the server encrypted to the public key sent in the
                // body.
                val jweTokenObject = response.body()!!.getData()
                val jweToken = processSetupResponse(jweTokenObject)
                printer.d("Setup Response jweToken: ", " $jweToken")

                printer.w("return from here 1")
              // Order matters: processSetupResponse sets the sdkId field as a side effect, and
              // performSetupCompleteRequest sends that field. A null token after non-empty data
              // has been reported by processSetupResponse, so setup ends there with its result.
              if (jweToken != null) return performSetupCompleteRequest(jweToken)
              // Throwing here sends empty data through the catch below, which releases the lock
              // and reports the failure. processSetupResponse returns null for empty input without
              // doing either.
              if (TextUtils.isEmpty(jweTokenObject)) throw ParseException("Setup data is empty", 0)
              return result

            } catch (ex: Exception) {
                releaseInitLock()
                sendInitEvent(setupFailed)
                printer.e("Exception setup: " + Log.getStackTraceString(ex))
                result.code = ErrorCode.FAILURE_CODE
                result.message = "Error from server"
                iSdkResult?.let {
                    printer.d("Setup Error from server, sending callback")
                    it.onResult(result)
                }
                return result
            }

        } else {
            // Retrofit leaves body() null for a non-2xx reply, so its reason and message are then
            // null.
            printer.d("Setup Response: " + response.code())
            releaseInitLock()
            result.code = response.code()
            result.message = response.body()?.reason
            result.reason = response.body()?.message
            iSdkResult?.let {
                printer.d("Setup error, sending callback")
                it.onResult(result)
            }
            return result
        }
    }


    /**
     * Below Method is to parse retrofit response
     */
    private fun processSetupCompleteResponse(value: String?): Result {
        // Keeps JSON parse failures apart from decryption and storage failures, which fall to the
        // outer catch instead.
        var errorResult: Exception?
        try {
            //Decrypt the message to get json with keys and device details.
            val privateKey =
                AndroidKeyStore.getRsa(Keys.CLIENT_SETUP)!!.private
            // getRsa(...)!! and the decryption both throw into the outer catch when the key is
            // missing or the token is invalid.
            val jsonMessage = JwtHelper.getJwtMsg(JwtHelper.rsaDecrypt(privateKey, value))
            val cleanJsonMessage= Utility.replaceJSONStrings(jsonMessage)
            printer!!.d("jsonMessage processSetupCompleteResponse called...")
            var keyExpDate: Long = 0
            var refreshState: String? = null

            try {
                val jsonObject = JSONObject(cleanJsonMessage)
                printer!!.d("setup-complete json res parsed")
                // getLong and getString throw JSONException when "keyExpDate" or "refreshState" is
                // absent, which leads to the errorResult path.
                keyExpDate = jsonObject.getLong("keyExpDate")
                // timestamp sent by server
                refreshState = jsonObject.getString("refreshState")
                //Save certificate hashes
                if (jsonObject.get("certificates") != null) {
                    val certificatesJson = jsonObject.get("certificates").toString()
                    appPref!!.setCertificateJsonStr(certificatesJson)
                    // converting timestamp to date
                    val hashStoredDate = Utility.getDate(System.currentTimeMillis())
                    printer.d("certificates hashesStoredDate : $hashStoredDate")
                    appPref.setNewCertificateHashStoredDate(hashStoredDate)
                }
                errorResult = null
            } catch (e: Exception) {
                errorResult = e
            }

            // The exception text is appended to the message. For example, a missing "refreshState"
            // gives "SetupComplete Error: " followed by the JSONException message.
            if (errorResult != null) {
                releaseInitLock()
                printer.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(errorResult))
                result.code = ErrorCode.FAILURE_CODE
                result.message = "SetupComplete Error: " + errorResult.message
                sendInitEvent(setupFailed)
                iSdkResult?.let {
                    printer.d("SetupComplete Error, sending callback")
                    it.onResult(result)
                }
                return result
            }
            // The status is written before the keys are saved, so an exception from saveSymmetric
            // reaches the outer catch with SETUP_COMPLETED already stored.
            appPref!!.setAppStatus(Prefs.SETUP_COMPLETED)


            printer.d("keyExpDate: $keyExpDate")
            printer.d("refreshState: $refreshState")
            appPref.setSymmetricKeyExpiry(keyExpDate)
            val serverKeys = ServerKeys(context)
            // Receives the whole cleaned JSON together with the expiry and refresh state;
            // ServerKeys reads the keys out of it.
            serverKeys.saveSymmetric(cleanJsonMessage, keyExpDate, refreshState)

            // Released before the callback runs, so code reacting to the result finds the init
            // lock already free.
            releaseInitLock()
            // Paired with the keys-refreshed message; this is the only result code set on the
            // success path.
            result.code = 5012
            result.message = "Keys refreshed, please perform authenticate again."
            printer.d("Keys refreshed, please perform authenticate again.")
            appPref.setLoginComplete(true)

            iSdkResult?.let {
                printer.d("Re-Init Completed, sending callback")
                it.onResult(result)
            }
            val currentDate2 = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(Calendar.getInstance().time)
            printer.d("PERFORMANCE initializeSdk Completed : $currentDate2")
            // The callback runs first, then EventBus subscribers receive "Init Complete".
            sendInitEvent("Init Complete")


            // Success is logged to both Smapi and IDSDKEvents with the stored SDK id.
            Smapi.logEvent(
                SmapiConstants.ID_INIT,
                SmapiConstants.INIT_COMPLETE,
                SmapiConstants.SETUP_WORKER_CALL,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                Const.SDK_ID,
                appPref.getSDKId()
            )

            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_INIT, SmapiConstants.INIT_COMPLETE,
                SmapiConstants.SETUP_WORKER_CALL,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                Const.SDK_ID,
                appPref.getSDKId()
            )

        } catch (ex: Exception) {
            // Covers decryption, keystore and persistence failures, and logs the full stack trace
            // to both event sinks.
            releaseInitLock()
            printer!!.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(ex))
            Smapi.logEvent(
                SmapiConstants.ID_INIT, SmapiConstants.SETUP_RESPONSE_PROCESS_FAILED,
                SmapiConstants.SETUP_WORKER_CALL,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.ID_RESULT_MESSAGE, Log.getStackTraceString(ex)
            )

            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_INIT, SmapiConstants.SETUP_RESPONSE_PROCESS_FAILED,
                SmapiConstants.SETUP_WORKER_CALL,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.ID_RESULT_MESSAGE, Log.getStackTraceString(ex)
            )
            result.code = ErrorCode.FAILURE_CODE
            result.message = "SetupComplete processSetupCompleteResponse error..."
            sendInitEvent(setupFailed)
            iSdkResult?.let {
                printer.d("SetupComplete processSetupCompleteResponse error, sending callback")
                it.onResult(result)
            }
        }
        // Returns the shared result, which holds 5012 on success or FAILURE_CODE on failure.
        return result
    }


    /**
     * Below method is to parse retrofit response
     */
    @Throws(JOSEException::class, ParseException::class)
    private fun processSetupResponse(value: String?): String? {

        // Stays null unless encryption succeeds, and that null is what the caller tests.
        var jweObject: JWEObject? = null
        printer!!.d("processSetupResponse code: $value")

        // Null or empty input skips everything and returns null with no callback or lock release;
        // performSetupStartRequest handles that case.
        if (!TextUtils.isEmpty(value)) {
            val rsa = AndroidKeyStore.getRsa(Keys.CLIENT_SETUP)
            val privateKey = rsa!!.private
            // The result fields are written only inside the let, so when no callback is registered
            // the shared result is left unchanged.
            if (privateKey == null) {
                releaseInitLock()
                iSdkResult?.let {
                    printer.d("Setup : Failed for generating keystore, sending callback")
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = "Setup : Failed for generating keystore"
                    it.onResult(result)
                }
                return null
            }
            //Decrypt the message to get json with keys and device details.
            this.printer.d("processSetupResponse privateKey: $privateKey")
            // JOSEException or ParseException thrown here is outside the inner try and propagates
            // to performSetupStartRequest's catch.
            val jsonMessage = JwtHelper.getJwtMsg(JwtHelper.rsaDecrypt(privateKey, value))
            this.printer.d("jsonMessage before: $jsonMessage")
            val jsonString = Utility.replaceJSONStrings(jsonMessage)
            this.printer.d("jsonMessage processSetupResponse: $jsonString")
            try {
                val jsonObject = JSONObject(jsonString)
                // getString throws when the key is missing, which goes to the catch. An empty
                // value passes this step but is not saved below.
                sdkId = jsonObject.getString(Const.SDK_ID)

                Smapi.logEvent(
                    SmapiConstants.ID_INIT,
                    SmapiConstants.SDKID_GENERATED_SUCCESSFULLY + " : " + sdkId,
                    SmapiConstants.SETUP_WORKER_CALL,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    Const.SDK_ID, sdkId
                )

                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_INIT,
                    SmapiConstants.SDKID_GENERATED_SUCCESSFULLY + " : " + sdkId,
                    SmapiConstants.SETUP_WORKER_CALL,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    Const.SDK_ID, sdkId
                )

                // An empty sdkId is not stored, yet it is still encrypted and sent in the
                // completion call.
                if (!TextUtils.isEmpty(sdkId)) {
                    appPref!!.setSDKId(sdkId)
                }
            } catch (ex: Exception) {
                releaseInitLock()
                printer.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(ex))
                Smapi.logEvent(
                    SmapiConstants.ID_INIT,
                    SmapiConstants.SETUP_RESPONSE_PROCESS_FAILED,
                    SmapiConstants.SETUP_WORKER_CALL,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.ID_RESULT_MESSAGE,
                    Log.getStackTraceString(ex)
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_INIT,
                    SmapiConstants.SETUP_RESPONSE_PROCESS_FAILED,
                    SmapiConstants.SETUP_WORKER_CALL,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.ID_RESULT_MESSAGE,
                    Log.getStackTraceString(ex)
                )
                result.code = ErrorCode.FAILURE_CODE
                result.message = "SetupComplete Error while processing"
                sendInitEvent(setupFailed)
                iSdkResult?.let {
                    printer.d("SetupComplete Error while processing, sending callback")
                    it.onResult(result)
                }
                return null
            }

            printer.d("sdkId = $sdkId")
            // savePublicKey reads the server public key from the same decrypted JSON, stores it
            // and returns it for encryption.
            val serverKeys = ServerKeys(context)
            try {
                val serverPublicKey = serverKeys.savePublicKey(jsonString)
                // Encrypts the sdkId together with a random value drawn using RANDOM_RANGE, so the
                // server can decrypt it with its private key.
                jweObject = JwtHelper.rsaEncrypt(
                    serverPublicKey,
                    sdkId,
                    Utility.generateRandom(Const.RANDOM_RANGE)
                )
            } catch (ex: Exception) {
                releaseInitLock()
                printer.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(ex))
                Smapi.logEvent(
                    SmapiConstants.ID_INIT,
                    SmapiConstants.SETUP_RESPONSE_PROCESS_ENCRYPTION_FAILED,
                    SmapiConstants.SETUP_WORKER_CALL,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.ID_RESULT_MESSAGE, Log.getStackTraceString(ex)
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_INIT,
                    SmapiConstants.SETUP_RESPONSE_PROCESS_ENCRYPTION_FAILED,
                    SmapiConstants.SETUP_WORKER_CALL,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.ID_RESULT_MESSAGE, Log.getStackTraceString(ex)
                )
                result.code = ErrorCode.FAILURE_CODE
                result.message = "SetupComplete Error while encrypt"
                sendInitEvent(setupFailed)
                iSdkResult?.let {
                    printer.d("SetupComplete Error while encrypt, sending callback")
                    it.onResult(result)
                }
            }

        }

        // Null when jweObject was never built: empty input, missing private key, missing sdkId, or
        // a failure while saving the key or encrypting.
        return jweObject?.serialize()
    }

    /**
     * Releases both the in-process semaphore and the context-based init lock, in that order.
     */
    private fun releaseInitLock() {
        printer!!.d("release init lock")
        idsdkSemaphore.release()
        Lock.releaseInitLock(context)
    }

    /**
     * to check play services is enabled or not
     *
     * @param context app context
     * @return true if available, false if not available
     */
    fun isGmsAvailable(context: Context?): Boolean {

        // A null context short-circuits to false without calling the Play services API.
        val isGmsAvailable = context != null && GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        printer!!.i("isGmsAvailable: $isGmsAvailable")
        return isGmsAvailable
    }

    /**
     * to check Huawei mobile services is enabled or not
     *
     * @param context app context
     * @return true if available, false if not available
     */
    fun isHmsAvailable(context: Context?): Boolean {
        // A null context short-circuits to false before HuaweiApiAvailability is called.
        val isHmsAvailable = context != null && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS
        printer!!.i("isHmsAvailable: $isHmsAvailable")
        return isHmsAvailable
    }

    /**
     * Entry point. The network calls use blocking execute() with no dispatcher switch, so they run
     * on the caller's thread. GMS is checked first, so a device with both services uses FCM.
     */
    suspend fun start(): Result {
        /*this is for push indication*/
        when {
            isGmsAvailable(context) -> {
                isFCMorHCM = Const.FCM
            }
            isHmsAvailable(context) -> {
                isFCMorHCM = Const.HCM
            }
            else -> {
                printer!!.d("Fallback GMS & HMS are false")
                isFCMorHCM = Const.HCM

            }
        }
        return performSetupStartRequest()

    }

    /**
     * Posts to the default EventBus. The event text is either setupFailed or "Init Complete".
     */
    private fun sendInitEvent(event: String) {
        EventBus.getDefault().post(InitCompleteEvent(event))
    }

}
