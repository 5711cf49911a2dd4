/*
 * Runs the setup handshake that ends SDK initialization and reports its outcome to the registered
 * ISdkResult and on the default EventBus. Unless environment is LOCAL, start first gets a push
 * token: from Firebase Messaging when Play services are present, otherwise from HMS on a
 * background task. performSetupRequest then sends the client setup RSA public key and device
 * details to the setup endpoint. processSetupResponse decrypts the reply to get sdkId and the
 * server public key, and performSetupCompleteRequest sends sdkId back encrypted.
 * processSetupCompleteResponse stores the returned keys, refresh state and certificates. The
 * proofId, sdkId and Result fields are shared across these asynchronous callbacks, and the
 * branches that end init call releaseInitLock.
 */
package com.ixvoza.idsdk.id.setupsdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils.isEmpty
import android.util.Log
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.huawei.hms.api.HuaweiApiAvailability
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.Const.INIT_KEY
import com.ixvoza.idsdk.id.constants.Const.IS_BACK_PRESS
import com.ixvoza.idsdk.id.constants.Const.callBackMap
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.eventbus.InitCompleteEvent
import com.ixvoza.idsdk.id.exceptions.RsaException
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.SetupBody
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.JwtResponse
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
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.CLIENTSETUP_PUBLICKEY_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.ID_INIT
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.ID_RESULT_MESSAGE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.INIT_COMPLETE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.INIT_STARTED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.PARAM_NOT_AVAILABLE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.PROOF_ID_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SDKID_GENERATED_SUCCESSFULLY
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SETUP_COMPLETE_CALL_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SETUP_COMPLETE_CALL_FAILED_EMPTY_BODY
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SETUP_RESPONSE_PROCESS_ENCRYPTION_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SETUP_RESPONSE_PROCESS_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SETUP_START_CALL_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SETUP_START_CALL_FAILED_EMPTY_BODY
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SETUP_WORKER_CALL
import com.ixvoza.idsdk.utils.Printer
import java.security.interfaces.RSAPublicKey
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import com.huawei.hms.aaid.HmsInstanceId
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWEObject

/**
 * environment is compared with "LOCAL" ignoring case. Any other value, null included, takes the
 * push-token path before setup.
 */
class SetUpWorker(private val context: Context, private val environment: String?) {
    /**
     * Used both as the FirebaseOptions GCM sender id and as firebaseProjectNumber in the setup
     * body, so the server sees the same sender the token was issued for.
     */
    private val gcmSenderId = "YOUR_GCM_SENDER_ID"
    /**
     * Event string posted through sendInitEvent on failure paths; the success path posts "Init
     * Complete" instead.
     */
    private val setupFailed = "setupFailed"
    /**
     * Shared semaphore with one permit, taken by IDSdk.initializeSdk. This class only releases it,
     * in releaseInitLock, once on each path that ends the init.
     */
    private val idsdkSemaphore = InitSemaphore.getInstance(1)
    /**
     * Nullable, but every use dereferences it with !!, so a null instance throws at first use
     * inside whichever try surrounds that call.
     */
    private val appPref: AppSharedPreference? = AppSharedPreference.getInstance(context)
    /**
     * Holds the push token from the Firebase listener or the HMS task. The token is also written
     * to preferences, and the setup body reads the stored copy, not this field.
     */
    private var proofId: String? = null
    /**
     * Set only by processSetupResponse and then passed to completeSetup, so the setup-complete
     * call is valid only after that method has parsed the first response.
     */
    private var sdkId: String? = null
    /**
     * Rebuilt from RetrofitAppClient before each of the two calls rather than kept between them.
     */
    private var apiService: IApiService? = null
    private val gson = Gson()
    /**
     * One Result reused by most report paths; each path overwrites code and message before calling
     * onResult. The proofId failure paths in getFCMProofId build a fresh local Result instead.
     */
    private val result = Result()
    /**
     * Read once when the worker is built: `Const.iSdkResult` first, else the callback registered
     * under INIT_KEY, so a callback registered after construction is not seen by this worker.
     * Without `Const.iSdkResult`, `callBackMap` must be non-null here or construction throws.
     */
    private val iSdkResult: ISdkResult? = Const.iSdkResult ?: callBackMap!![INIT_KEY]
    /**
     * Nullable, but dereferenced with !! at the first use in each method.
     */
    private val printer: Printer? = Printer.getInstance(context)
    /**
     * Set in start to Const.FCM or Const.HCM before any setup request. It is sent as
     * serviceApiAvailability and picks the package name in the body. In LOCAL mode it stays null.
     */
    private var isFCMorHCM: String? = null
    /**
     * Output of Utility.decrypt in start, used as the Firebase API key. It is read with !! when
     * the Firebase options are built, so start must set it before getFCMProofId runs.
     */
    private var apiNameDecrypted: String? = null
    /**
     * Becomes true once a FirebaseApp named "Idsdk" is found. Nothing in this class sets it back
     * to false.
     */
    var isFirebaseAppInitialized = false

    /**
     * Builds the first setup request. As side effects it stores a new random referenceId, a fixed
     * channelId and the SDK version string in preferences, so each call replaces the stored
     * referenceId.
     */
    private fun createSetupRequestBody(key: RSAPublicKey): SetupBody {
        val publicKey = SetupBody.PublicKey(key)
        val setupBody = SetupBody()
        // A one-element array holding the stored acrValues.
        setupBody.supportedLoas = arrayOf(appPref!!.acrValues)
        // A new UUID on every call, so retries of setup never reuse a reference id.
        setupBody.referenceId = UUID.randomUUID().toString()
        printer!!.d("referenceId: " + setupBody.referenceId)
        appPref.setReferenceId(setupBody.referenceId)
        setupBody.deviceOSVersion = Device.getOSVersion()
        val channelId = "channelId"
        appPref.setChannelId(channelId)
        printer.d("channelId = $channelId")
        setupBody.channelId = channelId
        setupBody.deviceModel = Device.getDeviceModel()
        setupBody.deviceType = Const.DEVICE_TYPE
        setupBody.market = appPref.market
        printer.d("preferences.getProofId() = " + appPref.proofId)
        // LOCAL mode skips the token fetch in start, so no proofId is attached to the body.
        if (!"LOCAL".equals(environment, ignoreCase = true)) {
            setupBody.proofId = appPref.proofId
        }
        setupBody.publicKey = publicKey
        setupBody.encAlg = JwtHelper.rsaJweAlgorithm
        setupBody.encMethod = JwtHelper.rsaJweMethod
        setupBody.appName = Const.APP_NAME
        // Null in LOCAL mode, since start sets it only on the push-token path.
        setupBody.serviceApiAvailability = isFCMorHCM
        setupBody.isPn = true
        // Brand is upper-cased with the default locale and model kept as is; for example brand
        // "acme" and model "X1" give "ACME X1".
        val deviceName = Build.BRAND.uppercase(Locale.getDefault()) + " " + Build.MODEL
        printer.d("Device name from build api: $deviceName")
        setupBody.deviceName = deviceName
        // The same literal is logged, stored in preferences and sent as sdkVersion; these three
        // lines must change together.
        printer.d("SDK currentVersion :" + "1.0.50")
        appPref.setCurrentSDKVersion("1.0.50")
        setupBody.sdkVersion = "1.0.50"
        setupBody.firebaseProjectNumber = gcmSenderId
        printer.d("context.getPackageName(): " + context.packageName)
        // HCM is also chosen when neither GMS nor HMS is available, so that fallback also sends
        // the fixed package name instead of the host app's package.
        if (setupBody.serviceApiAvailability == Const.HCM) {
            setupBody.packageName = "com.ixvoza.idsdk"
        } else {
            setupBody.packageName = context.packageName
        }
        printer.d("ChannelID : " + appPref.channelId)
        return setupBody
    }

    /**
     * Looks for an existing FirebaseApp named "Idsdk". If none exists, it creates one and asks
     * FirebaseMessaging for a token asynchronously, and the listener continues to
     * performSetupRequest. If one exists, it goes straight to setup as long as a token is in the
     * field or in preferences. When only HMS is available, it just sets proofId to the literal
     * "proofId" and makes no request.
     */
    private fun getFCMProofId() {
        if (Utility.isGmsAvailable(context)) {
            printer!!.i("isGmsAvailable: true")
            // The count is read once, but getApps is called again on each iteration to read the
            // name.
            val size = FirebaseApp.getApps(context).size
            printer.i(" FirebaseApp size : $size")
            if (size > 0) {
                for (i in 0 until size) {
                    val name = FirebaseApp.getApps(context)[i].name
                    printer.i(" FirebaseApp name $i : $name")
                    // Matches the name passed to initializeApp below. A later worker in the same
                    // process therefore reuses the app, because FirebaseApp.initializeApp throws
                    // IllegalStateException for a name that already exists.
                    if (name == "Idsdk") {
                        isFirebaseAppInitialized = true
                        printer.d("FirebaseApp isFirebaseAppInitialized is true")
                    }
                }
            }
            printer.i(" isFirebaseAppInitialized : $isFirebaseAppInitialized")
            if (!isFirebaseAppInitialized) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setApiKey(apiNameDecrypted!!)
                    .setGcmSenderId(gcmSenderId)
                    .build()
                // A Play services Task listener added without an executor runs on the main thread,
                // so performSetupRequest is entered from the main thread here.
                FirebaseApp.initializeApp(context, options, "Idsdk")
                    .get(FirebaseMessaging::class.java)
                    .token
                    .addOnCompleteListener { task: Task<String?> ->
                        if (task.isSuccessful) {
                            // task.result may be null or empty even on success; the isEmpty check
                            // below covers both.
                            proofId = task.result
                            printer.i("ProofID SDK is: $proofId")
                            // The token is stored before the emptiness check, so an empty result
                            // also overwrites the stored proofId.
                            appPref!!.setProofId(proofId)
                            if (!isEmpty(proofId)) {
                                try {
                                    // performSetupRequest can throw RsaException. This catch only
                                    // releases the lock and logs, with no callback or init event.
                                    performSetupRequest()
                                } catch (e: Exception) {
                                    releaseInitLock()
                                    printer.e(
                                        EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e)
                                    )
                                }
                            } else {
                                // The lock is released before the callback, so the callback runs
                                // with the lock already free.
                                releaseInitLock()
                                printer.e("proofId is null")
                                if (iSdkResult != null) {
                                    val result = Result()
                                    result.code = ErrorCode.FAILURE_CODE
                                    result.message = "Setup : Not able to generate proofId."
                                    printer.d("Setup : Not able to generate proofId, sending callback")
                                    iSdkResult!!.onResult(result)
                                }
                                sendInitEvent(setupFailed)
                                Smapi.logEvent(
                                    ID_INIT,
                                    PROOF_ID_FAILED,
                                    SETUP_WORKER_CALL,
                                    PARAM_NOT_AVAILABLE
                                )
                                IDSDKEvents.sendEvent(
                                    context, ID_INIT, PROOF_ID_FAILED,
                                    SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                                )
                            }
                        } else {
                            // The token task failed. task.exception is appended to the analytics
                            // message so the cause is recorded.
                            releaseInitLock()
                            sendInitEvent(setupFailed)
                            printer.e("proofId failed to generate: task not successful: " + task.exception)
                            if (iSdkResult != null) {
                                val result = Result()
                                result.code = ErrorCode.FAILURE_CODE
                                result.message =
                                    "Not able to generate proofId, task not successful"
                                printer.d("Not able to generate proofId, task not successful, sending callback")
                                iSdkResult!!.onResult(result)
                            }
                            Smapi.logEvent(
                                ID_INIT,
                                PROOF_ID_FAILED + " : " + task.exception,
                                SETUP_WORKER_CALL,
                                PARAM_NOT_AVAILABLE
                            )
                            IDSDKEvents.sendEvent(
                                context, ID_INIT, PROOF_ID_FAILED + " : " + task.exception,
                                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                        }
                    }
            } else {
                // Firebase already holds the "Idsdk" app, so no new token request is made and
                // setup relies on a token already known.
                try {
                    printer.d("firebase is already initialized")
                    val cachedProofID = appPref!!.proofId
                    // Fails only when both are empty. In a fresh worker the field is null, so the
                    // stored copy decides: for example, field null and preferences holding a token
                    // from an earlier run leads to performSetupRequest, and the body sends that
                    // stored token.
                    if (isEmpty(proofId) && isEmpty(cachedProofID)) {
                        releaseInitLock()
                        printer.e("A proofId is null")
                        if (iSdkResult != null) {
                            val result = Result()
                            result.code = ErrorCode.FAILURE_CODE
                            result.message =
                                "A Setup : Not able to generate proofId, clear cache & try again"
                            printer.d("A Setup : Not able to generate proofId, clear cache & try again, sending callback")
                            iSdkResult!!.onResult(result)
                        }
                        Smapi.logEvent(
                            ID_INIT,
                            PROOF_ID_FAILED + " : proofId is null",
                            SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                        )
                        IDSDKEvents.sendEvent(
                            context, ID_INIT, PROOF_ID_FAILED + " : proofId is null",
                            SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                        )
                        sendInitEvent(setupFailed)
                    } else {
                        // Exceptions from performSetupRequest, including RsaException, go to the
                        // catch below, which releases the lock without a callback.
                        performSetupRequest()
                    }
                } catch (e: Exception) {
                    releaseInitLock()
                    printer.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e))
                }
            }
        } else if (Utility.isHmsAvailable(context)) {
            // Only the field is set here; nothing is stored and no setup request is made from this
            // branch.
            proofId = "proofId"
        }
    }

    /**
     * Sends sdkId and the encrypted token to the setup-complete endpoint. A null body is read
     * through errorBody, and a non-null body with a code other than 200 is reported from the
     * body's reason and message. A 200 reply goes to processSetupCompleteResponse, which reports
     * success or failure itself. Example: Retrofit gives a null body for a 204 while errorBody is
     * also null, so errorBody()!! throws and the catch reports "SetupCompleteApi failed" with code
     * 204.
     */
    private fun performSetupCompleteRequest(jwtResponse: String?) {
        // getClient returns a nullable client. Here it runs inside the caller's try in the first
        // onResponse, so a null client is reported there as "Error from server".
        val retrofitClient = RetrofitAppClient.getClient(context)
        apiService = retrofitClient!!.create(
            IApiService::class.java
        )
        // On Android, Retrofit runs enqueue callbacks on the main thread, so the handlers below
        // run there.
        apiService!!.completeSetup(sdkId, jwtResponse)
            .enqueue(object : Callback<JwtResponse?> {
                override fun onResponse(
                    call: Call<JwtResponse?>,
                    response: Response<JwtResponse?>
                ) {
                    printer!!.d("************** 2nd Setup Completion API Call ***************** ")
                    printer.d("SetupComplete Request url:" + response.raw().request().url())
                    printer.d("SetupComplete Response: $response")
                    printer.d("SetupComplete Response Code: " + response.code())
                    // Retrofit leaves body() null for non-2xx replies, and the server's error JSON
                    // is then read from errorBody. An empty error body or a missing or unparsable
                    // `reason` field lands in the catch below, which reports a generic message with
                    // the HTTP code.
                    if (response.body() == null) {
                        printer.d("SetupComplete Call With Empty Response Body from server")
                        // The lock is released before parsing, so it is freed even when the error
                        // body cannot be read.
                        releaseInitLock()
                        try {
                            val errorBody = response.errorBody()!!.string()
                            val jObjError = JSONObject(errorBody)
                            val msg = jObjError.getString("reason")
                            // The HTTP status is reported as the code here, not
                            // ErrorCode.FAILURE_CODE. This branch posts no init event or
                            // analytics; only the catch below does.
                            result.code = response.code()
                            result.message = msg
                            if (iSdkResult != null) {
                                printer.d("SetupComplete Call With Empty Response Body, sending callback")
                                iSdkResult!!.onResult(result)
                            }
                        } catch (e: Exception) {
                            printer.e("SetupComplete API Call Exception: $e")
                            result.code = response.code()
                            result.message = "SetupCompleteApi failed"
                            if (iSdkResult != null) {
                                printer.d("SetupCompleteApi failed, sending callback")
                                iSdkResult!!.onResult(result)
                            }
                            Smapi.logEvent(
                                ID_INIT,
                                SETUP_COMPLETE_CALL_FAILED_EMPTY_BODY,
                                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                            IDSDKEvents.sendEvent(
                                context, ID_INIT,
                                SETUP_COMPLETE_CALL_FAILED_EMPTY_BODY,
                                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                            sendInitEvent(setupFailed)
                        }
                    } else {
                        printer.d("SetupComplete Response --> " + gson.toJson(response.body()))
                        // A non-null body implies a 2xx reply, so this branch covers 2xx codes
                        // other than 200, such as 201. Result.message takes the body's reason and
                        // Result.reason takes its message.
                        if (response.code() != 200) {
                            releaseInitLock()
                            result.code = response.code()
                            result.message = response.body()!!.reason
                            result.reason = response.body()!!.message
                            if (iSdkResult != null) {
                                printer.d("SetupComplete Response Error, sending callback")
                                iSdkResult!!.onResult(result)
                            }
                            sendInitEvent(setupFailed)
                            Smapi.logEvent(
                                ID_INIT,
                                SETUP_COMPLETE_CALL_FAILED + " : " + response.body()!!
                                    .reason, SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                            IDSDKEvents.sendEvent(
                                context, ID_INIT,
                                SETUP_COMPLETE_CALL_FAILED + " : " + response.body()!!.reason,
                                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                        } else {
                            // Used only for the performance log line. SimpleDateFormat without a
                            // Locale formats with the default locale.
                            val endSetupCompleteTime =
                                SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(
                                    Calendar.getInstance().time
                                )
                            printer.d("PERFORMANCE initializeSdk setupComplete api response received : $endSetupCompleteTime")
                            try {
                                // processSetupCompleteResponse catches its own exceptions and
                                // sends its own callback, so success is reported from there, not
                                // from this method.
                                processSetupCompleteResponse(response.body()!!.data)
                                printer.d("SetupComplete Call Successful")
                            } catch (e: Exception) {
                                releaseInitLock()
                                printer.e("Exception SetupComplete: " + Log.getStackTraceString(e))
                                result.code = ErrorCode.FAILURE_CODE
                                result.message = "SetupComplete Error from server"
                                sendInitEvent(setupFailed)
                                if (iSdkResult != null) {
                                    printer.d("SetupComplete Error from server, sending callback")
                                    iSdkResult!!.onResult(result)
                                }
                            }
                        }
                    }
                }

                // Runs for transport failures such as I/O or TLS errors. A message containing
                // Const.CERTIFICATE_FAILURE_MSG selects FAILURE_CODE_CERT.
                override fun onFailure(call: Call<JwtResponse?>, throwable: Throwable) {
                    releaseInitLock()
                    printer!!.e("SetupComplete Failure")
                    printer.e(throwable.message)
                    if (throwable.message?.contains(Const.CERTIFICATE_FAILURE_MSG) == true) {
                        result.code = ErrorCode.FAILURE_CODE_CERT
                    } else {
                        result.code = ErrorCode.FAILURE_CODE
                    }
                    sendInitEvent(setupFailed)
                    printer.e("SetupComplete failure call:--->$call")
                    result.message = throwable.message
                    // The URL of the failed request is sent with the result so the caller can tell
                    // which endpoint failed.
                    result.url = call.request().url().toString()
                    printer.e("SetupComplete Failure Const.IS_BACK_PRESS = " + Const.IS_BACK_PRESS)
                    // The lock is released and the failure event posted even when a back press
                    // suppresses the callback.
                    if (!Const.IS_BACK_PRESS && iSdkResult != null) {
                        printer.e("SetupComplete Failure sending callback")
                        iSdkResult!!.onResult(result)
                    }
                }
            })
    }

    /**
     * Fetches the client setup public key, stops quietly if a back press was recorded, builds the
     * body and enqueues the setup call. Asynchronous outcomes are handled in the callback below;
     * RsaException from the key store propagates to each caller's catch.
     */
    @Throws(RsaException::class)
    private fun performSetupRequest() {
        // The private half under the same alias is read later by processSetupResponse and
        // processSetupCompleteResponse, so this alias must keep the same key pair through both
        // calls.
        val rsaPublicKey = AndroidKeyStore.getRsaPublicKey(Keys.CLIENT_SETUP, context)
        printer!!.d("clientSetupPublicKey : $rsaPublicKey")

        // if the generated public key is null then don't proceed with init, couldn't generate keys for RSA.
        if (rsaPublicKey == null) {
            Smapi.logEvent(
                ID_INIT,
                CLIENTSETUP_PUBLICKEY_FAILED,
                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
            )
            IDSDKEvents.sendEvent(
                context, ID_INIT,
                CLIENTSETUP_PUBLICKEY_FAILED,
                SETUP_WORKER_CALL,
                PARAM_NOT_AVAILABLE
            )
            // This path logs analytics, releases the lock and sends the callback, but posts no
            // init event.
            releaseInitLock()
            if (iSdkResult != null) {
                result.code = ErrorCode.FAILURE_CODE
                result.message = "Setup : Failed for generating keystore"
                printer.d("Setup : Failed for generating keystore, sending callback")
                iSdkResult!!.onResult(result)
            }
            return
        }

        // when the sdk is attempted initialization and immediately backpressed from mobile
        if (IS_BACK_PRESS) {
            releaseInitLock()
            printer.d("init cancelled, press back called")
            return
        }
        // createSetupRequestBody writes the referenceId, channelId and SDK version to preferences
        // even if the call later fails.
        val body = createSetupRequestBody(rsaPublicKey)
        val retrofitClient = RetrofitAppClient.getClient(context)
        apiService = retrofitClient!!.create(IApiService::class.java)
        // Covers only exceptions thrown while creating or enqueuing the call. Exceptions thrown
        // inside the callbacks are not caught here.
        try {
            apiService!!.startSetup(body).enqueue(object : Callback<JwtResponse?> {
                override fun onResponse(
                    call: Call<JwtResponse?>,
                    response: Response<JwtResponse?>
                ) {
                    printer.d("************** 1st Setup API Call ***************** ")
                    printer.d("Setup Request url:" + response.raw().request().url())
                    printer.d("Setup Request Body: " + Utility.bodyToString(response.raw().request().body()))
                    printer.d("Setup Response: $response")
                    printer.d("Setup Response Code: " + response.code())
                    // A null body means a non-2xx reply. The message comes from the `reason` field
                    // of the error JSON, and an empty error body or any parse failure falls to the
                    // catch with the generic "SetupApi failed" message.
                    if (response.body() == null) {
                        // The lock is released before the error body is read. Neither branch below
                        // posts an init event; only the catch logs analytics.
                        releaseInitLock()
                        printer.w("Setup API Call With Empty Response Body from server")
                        try {
                            val errorBody = response.errorBody()!!.string()
                            val jsonObject: JSONObject? =
                                if (response.errorBody() != null) JSONObject(errorBody) else null
                            val msg = jsonObject!!.getString("reason")
                            // The HTTP status is reported as the code, so the caller sees for
                            // example 400 or 500 rather than FAILURE_CODE.
                            result.code = response.code()
                            result.message = msg
                            if (iSdkResult != null) {
                                printer.d("Setup API Call With Empty Response Body, sending callback")
                                iSdkResult!!.onResult(result)
                            }
                        } catch (e: Exception) {
                            printer.e("Setup API Call Exception: $e")
                            result.code = response.code()
                            result.message = "SetupApi failed"
                            if (iSdkResult != null) {
                                printer.d("SetupApi failed, sending callback")
                                iSdkResult!!.onResult(result)
                            }
                            Smapi.logEvent(
                                ID_INIT,
                                SETUP_START_CALL_FAILED_EMPTY_BODY,
                                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                            IDSDKEvents.sendEvent(
                                context, ID_INIT,
                                SETUP_START_CALL_FAILED_EMPTY_BODY,
                                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                        }
                    } else {
                        printer.d("Setup response body: " + gson.toJson(response.body()))

                        // A non-null body means a 2xx code, so this fires for 2xx codes other than
                        // 200, such as 201 or 202.
                        if (response.code() != 200) {
                            releaseInitLock()
                            result.code = response.code()
                            result.message = response.body()!!.reason
                            result.reason = response.body()!!.message
                            if (iSdkResult != null) {
                                printer.d("Setup error, sending callback")
                                iSdkResult!!.onResult(result)
                            }
                            sendInitEvent(setupFailed)
                            Smapi.logEvent(
                                ID_INIT,
                                SETUP_START_CALL_FAILED + " : " + response.body()!!
                                    .reason, SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                            IDSDKEvents.sendEvent(
                                context, ID_INIT,
                                SETUP_START_CALL_FAILED + " : " + response.body()!!.reason,
                                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
                            )
                        } else {
                            // Timestamp used only for the performance log.
                            val endSetupTime = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(
                                Calendar.getInstance().time
                            )
                            printer.d("PERFORMANCE initializeSdk setup api response received : $endSetupTime")
                            // A successful decrypt chains straight into the setup-complete call.
                            // Exceptions from either step are reported here as "Error from
                            // server". A null token after non-empty data has been reported by
                            // processSetupResponse, so setup ends there.
                            try {
                                // processSetupResponse may throw from decryption or JWT parsing,
                                // and that reaches the catch below.
                                val jweToken =
                                    processSetupResponse(response.body()!!.data)
                                printer.d("Setup Response jweToken: ", " $jweToken")
                                if (jweToken != null) performSetupCompleteRequest(jweToken)
                                else if (isEmpty(response.body()!!.data)) throw ParseException("Setup data is empty", 0)
                            } catch (e: Exception) {
                                releaseInitLock()
                                sendInitEvent(setupFailed)
                                printer.e(
                                    "Exception setup: " + Log.getStackTraceString(e)
                                )
                                result.code = ErrorCode.FAILURE_CODE
                                result.message = "Error from server"
                                if (iSdkResult != null) {
                                    printer.d("Setup Error from server, sending callback")
                                    iSdkResult!!.onResult(result)
                                }
                            }
                        }
                    }
                }

                // Same certificate check as the setup-complete failure handler. The analytics
                // event also carries call.toString() as the result message.
                override fun onFailure(call: Call<JwtResponse?>, t: Throwable) {
                    releaseInitLock()
                    printer.e("Setup Failure")
                    printer.e(t.message)
                    sendInitEvent(setupFailed)
                    if (t.message?.contains(Const.CERTIFICATE_FAILURE_MSG) == true) {
                        result.code = ErrorCode.FAILURE_CODE_CERT
                    } else {
                        result.code = ErrorCode.FAILURE_CODE
                    }
                    printer.e("Setup failure call:--->$call")
                    Smapi.logEvent(
                        ID_INIT,
                        SETUP_START_CALL_FAILED,
                        SETUP_WORKER_CALL,
                        PARAM_NOT_AVAILABLE,
                        ID_RESULT_MESSAGE,
                        call.toString()
                    )
                    IDSDKEvents.sendEvent(
                        context, ID_INIT,
                        SETUP_START_CALL_FAILED,
                        SETUP_WORKER_CALL,
                        PARAM_NOT_AVAILABLE,
                        ID_RESULT_MESSAGE,
                        call.toString()
                    )
                    result.message = t.message
                    result.url = call.request().url().toString()
                    printer.e("Setup Failure Const.IS_BACK_PRESS = $IS_BACK_PRESS")
                    // IS_BACK_PRESS is the imported Const field, the same flag the setup-complete
                    // handler reads as Const.IS_BACK_PRESS.
                    if (!IS_BACK_PRESS && iSdkResult != null) {
                        printer.e("Setup Failure, sending callback")
                        iSdkResult!!.onResult(result)
                    }
                }
            })
        } catch (e: Exception) {
            releaseInitLock()
            sendInitEvent(setupFailed)
            printer.e("Setup Exception: $e")
            Smapi.logEvent(
                ID_INIT,
                SETUP_START_CALL_FAILED,
                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE,
                ID_RESULT_MESSAGE,
                Log.getStackTraceString(e)
            )
            IDSDKEvents.sendEvent(
                context, ID_INIT,
                SETUP_START_CALL_FAILED,
                SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE,
                ID_RESULT_MESSAGE,
                Log.getStackTraceString(e)
            )
            result.code = ErrorCode.FAILURE_CODE
            result.message = e.message
            if (iSdkResult != null) {
                printer.d("SetupApi Exception, sending callback")
                iSdkResult!!.onResult(result)
            }
        }
    }

    /**
     * Decrypts the setup-complete data with the client setup private key and parses the JSON
     * inside the JWT. keyExpDate, refreshState and certificates must be present, and
     * refreshStateExpDate defaults to 0 when absent. The values are then stored, the app is marked
     * setup-complete, the lock is released and a 200 result is reported. Parse failures are
     * handled by the inner catch, and any other exception by the outer one.
     */
    private fun processSetupCompleteResponse(data: String?) {
        try {
            // A null key pair throws on !! and is reported by the outer catch as a processing
            // failure.
            val privateKey = AndroidKeyStore.getRsa(Keys.CLIENT_SETUP)!!.private
            val msg = JwtHelper.rsaDecrypt(
                privateKey,
                data
            )
            val jwtMsg = JwtHelper.getJwtMsg(msg)
            val jsonMessage = Utility.replaceJSONStrings(jwtMsg)

            printer!!.d("jsonMessage processSetupCompleteResponse called...")
            // Defaults used when the optional field is absent. The two required fields are
            // overwritten or the inner catch returns first.
            var keyExpDate = 0L
            var refreshState: String? = null
            var refreshStateExpDate = 0L
            try {
                val jsonObject = JSONObject(jsonMessage)
                printer.d("setup-complete json res received")
                // JSONObject.getLong accepts a number or a numeric string and throws JSONException
                // when the key is missing.
                keyExpDate = jsonObject.getLong("keyExpDate")
                refreshState = jsonObject.getString("refreshState")
                // When absent, 0 is stored as the refresh state expiry.
                if (jsonObject.has("refreshStateExpDate")) {
                    refreshStateExpDate = jsonObject.getLong("refreshStateExpDate")
                }
                // JSONObject.get throws JSONException for a missing key instead of returning null,
                // so a reply without certificates ends in the inner catch. A JSON null is
                // JSONObject.NULL, which passes this check, and its toString "null" is stored.
                if (jsonObject["certificates"] !=null){
                    val certificateToParse = jsonObject["certificates"].toString()
                    appPref!!.setCertificateJsonStr(certificateToParse)
                    // Stores the value Utility.getDate returns for the time the certificates
                    // were saved, alongside the certificate JSON.
                    val certsSyncdDate = Utility.getDate(System.currentTimeMillis())
                    printer.d("certificates hashesStoredDate : $certsSyncdDate")
                    appPref.setNewCertificateHashStoredDate(certsSyncdDate)
                }
            } catch (e: Exception) {
                // The inner catch releases the lock and returns, so the outer catch does not run
                // for parse errors.
                releaseInitLock()
                printer.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e))
                result.code = ErrorCode.FAILURE_CODE
                result.message = "SetupComplete Error: " + e.message
                sendInitEvent(setupFailed)
                if (iSdkResult != null) {
                    printer.d("SetupComplete Error, sending callback")
                    iSdkResult!!.onResult(result)
                }
                return
            }
            // Set App status as setup complete
            appPref!!.setAppStatus(Prefs.SETUP_COMPLETED)
            printer.d("keyExpDate: $keyExpDate")
            printer.d("refreshState: $refreshState")
            appPref.setSymmetricKeyExpiry(keyExpDate)
            appPref.setRefreshState(refreshState)
            appPref.setRefreshStateExpiry(refreshStateExpDate)
            // The full decrypted JSON is passed along with the parsed expiry and refresh state.
            ServerKeys(context).saveSymmetric(jsonMessage, keyExpDate, refreshState)
            // The lock is released before the success callback, so a caller reacting to the
            // callback finds it free.
            releaseInitLock()
            result.code = 200
            result.message = "Init Completed"
            printer.d("Init Completed")
            appPref.setLoginComplete(true)
            if (iSdkResult != null) {
                printer.d("Init Completed, sending callback")
                iSdkResult!!.onResult(result)
            }
            val setupCompleteTime = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(
                Calendar.getInstance().time
            )
            printer.d("PERFORMANCE initializeSdk Completed : $setupCompleteTime")
            // "Init Complete" is the only event string other than setupFailed that this class
            // posts.
            sendInitEvent("Init Complete")
            Smapi.logEvent(
                ID_INIT,
                INIT_COMPLETE,
                SETUP_WORKER_CALL,
                PARAM_NOT_AVAILABLE,
                Const.SDK_ID,
                appPref.sdkId
            )
            IDSDKEvents.sendEvent(
                context, ID_INIT,
                INIT_COMPLETE,
                SETUP_WORKER_CALL,
                PARAM_NOT_AVAILABLE,
                Const.SDK_ID,
                appPref.sdkId
            )
        } catch (e: Exception) {
            releaseInitLock()
            printer!!.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e))
            Smapi.logEvent(
                ID_INIT,
                SETUP_RESPONSE_PROCESS_FAILED,
                SETUP_WORKER_CALL,
                PARAM_NOT_AVAILABLE,
                ID_RESULT_MESSAGE,
                Log.getStackTraceString(e)
            )
            IDSDKEvents.sendEvent(
                context, ID_INIT,
                SETUP_RESPONSE_PROCESS_FAILED,
                SETUP_WORKER_CALL,
                PARAM_NOT_AVAILABLE,
                ID_RESULT_MESSAGE,
                Log.getStackTraceString(e)
            )
            result.code = ErrorCode.FAILURE_CODE
            result.message = "SetupComplete processSetupCompleteResponse error..."
            sendInitEvent(setupFailed)
            if (iSdkResult != null) {
                printer.d("SetupComplete processSetupCompleteResponse error, sending callback")
                iSdkResult!!.onResult(result)
            }
        }
    }

    /**
     * Decrypts `code` with the client setup private key. It takes sdkId from the JSON, saves the
     * server public key from the same JSON, and encrypts sdkId with a fresh random value under
     * that key. It returns jweObject.serialize(), or null when `code` is empty, the private key is
     * missing, sdkId is missing, or encryption fails; all but the first are reported here.
     */
    @Throws(JOSEException::class, ParseException::class)
    private fun processSetupResponse(code: String?): String? {
        printer!!.d("processSetupResponse code: $code")
        // Stays null on every early return and failure path, so the method then returns null.
        var jweObject: JWEObject? = null
        // With empty or null input nothing runs and null is returned without a report; the caller
        // in performSetupRequest handles that case.
        if (!isEmpty(code)) {
            // A null key pair throws on !! and propagates to the caller. The check below handles a
            // pair whose private key is null.
            val privateKey =
                AndroidKeyStore.getRsa(Keys.CLIENT_SETUP)!!.private
            if (privateKey == null) {
                releaseInitLock()
                if (iSdkResult != null) {
                    printer.d("Setup : Failed for generating keystore, sending callback")
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = "Setup : Failed for generating keystore"
                    iSdkResult!!.onResult(result)
                }
                return null
            }
            printer.d("processSetupResponse privateKey: $privateKey")
            // Decryption and JWT extraction are outside the try blocks, so their exceptions
            // propagate to the caller's catch.
            val msg = JwtHelper.rsaDecrypt(privateKey, code)
            var jsonMessage = JwtHelper.getJwtMsg(msg)
            printer.d("jsonMessage before: $jsonMessage")
            jsonMessage = Utility.replaceJSONStrings(jsonMessage)
            printer.d("jsonMessage processSetupResponse: $jsonMessage")
            try {
                val jsonObject = JSONObject(jsonMessage)
                // A missing key throws and reaches the catch. An empty string passes, is not saved
                // to preferences below, but is still encrypted and sent in the setup-complete
                // call.
                sdkId = jsonObject.getString(Const.SDK_ID)
                Smapi.logEvent(
                    ID_INIT,
                    SDKID_GENERATED_SUCCESSFULLY + " : " + sdkId,
                    SETUP_WORKER_CALL,
                    PARAM_NOT_AVAILABLE,
                    Const.SDK_ID,
                    sdkId
                )
                IDSDKEvents.sendEvent(
                    context, ID_INIT,
                    SDKID_GENERATED_SUCCESSFULLY + " : " + sdkId,
                    SETUP_WORKER_CALL,
                    PARAM_NOT_AVAILABLE,
                    Const.SDK_ID,
                    sdkId
                )
                if (!isEmpty(sdkId)) {
                    appPref!!.setSDKId(sdkId)
                }
            } catch (e: Exception) {
                releaseInitLock()
                printer.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e))
                Smapi.logEvent(
                    ID_INIT,
                    SETUP_RESPONSE_PROCESS_FAILED,
                    SETUP_WORKER_CALL,
                    PARAM_NOT_AVAILABLE,
                    ID_RESULT_MESSAGE,
                    Log.getStackTraceString(e)
                )
                IDSDKEvents.sendEvent(
                    context, ID_INIT,
                    SETUP_RESPONSE_PROCESS_FAILED,
                    SETUP_WORKER_CALL,
                    PARAM_NOT_AVAILABLE,
                    ID_RESULT_MESSAGE,
                    Log.getStackTraceString(e)
                )
                result.code = ErrorCode.FAILURE_CODE
                result.message = "SetupComplete Error while processing"
                sendInitEvent(setupFailed)
                if (iSdkResult != null) {
                    printer.d("SetupComplete Error while processing, sending callback")
                    iSdkResult!!.onResult(result)
                }
                return null
            }
            printer.d("sdkId = $sdkId")
            // The server public key is read from the same decrypted JSON, stored by ServerKeys and
            // returned for the encryption below.
            val serverKeys = ServerKeys(context)
            try {
                val serverPublicKey = serverKeys.savePublicKey(jsonMessage)
                // A fresh random value per call, drawn within Const.RANDOM_RANGE, is bound into
                // the JWE together with sdkId.
                val random = Utility.generateRandom(Const.RANDOM_RANGE)
                jweObject = JwtHelper.rsaEncrypt(serverPublicKey, sdkId, random)
            } catch (e: Exception) {
                releaseInitLock()
                printer.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e))
                Smapi.logEvent(
                    ID_INIT,
                    SETUP_RESPONSE_PROCESS_ENCRYPTION_FAILED,
                    SETUP_WORKER_CALL,
                    PARAM_NOT_AVAILABLE,
                    ID_RESULT_MESSAGE,
                    Log.getStackTraceString(e)
                )
                IDSDKEvents.sendEvent(
                    context, ID_INIT,
                    SETUP_RESPONSE_PROCESS_ENCRYPTION_FAILED,
                    SETUP_WORKER_CALL,
                    PARAM_NOT_AVAILABLE,
                    ID_RESULT_MESSAGE,
                    Log.getStackTraceString(e)
                )
                result.code = ErrorCode.FAILURE_CODE
                result.message = "SetupComplete Error while encrypt"
                sendInitEvent(setupFailed)
                if (iSdkResult != null) {
                    printer.d("SetupComplete Error while encrypt, sending callback")
                    iSdkResult!!.onResult(result)
                }
            }
        }
        // serialize() gives the compact JWE string that performSetupCompleteRequest sends.
        return if (jweObject != null) jweObject.serialize() else null
    }

    /**
     * Releases the init semaphore and the init lock.
     */
    private fun releaseInitLock() {
        printer!!.d("release init lock")
        idsdkSemaphore.release()
        // Logs the permit count after release, which shows whether another init can now take the
        // semaphore.
        printer.d("After release in releaseInitLock: " + idsdkSemaphore.availablePermits())
        Lock.releaseInitLock(context)
    }

    /**
     * A null context gives false. GoogleApiAvailability returns ConnectionResult codes, and 0 is
     * ConnectionResult.SUCCESS.
     */
    fun isGmsAvailable(context: Context?): Boolean {
        var isGmsAvailable = false
        if (context != null) {
            val api = GoogleApiAvailability.getInstance()
            isGmsAvailable = api.isGooglePlayServicesAvailable(context) == 0
        }
        printer!!.i("isGmsAvailable: $isGmsAvailable")
        return isGmsAvailable
    }

    /**
     * A null context gives false. Only a result of 0 from isHuaweiMobileServicesAvailable counts
     * as available.
     */
    fun isHmsAvailable(context: Context?): Boolean {
        var isHmsAvailable = false
        if (context != null) {
            val client = HuaweiApiAvailability.getInstance()
            isHmsAvailable = client.isHuaweiMobileServicesAvailable(context) == 0
        }
        printer!!.i("isHmsAvailable: $isHmsAvailable")
        return isHmsAvailable
    }

    /**
     * Synchronized on this worker only, so separate instances can run start concurrently. It
     * returns once the token request or setup call is started; the outcome arrives later through
     * iSdkResult and the EventBus.
     */
    @Synchronized
    fun start() {
        Smapi.logEvent(
            ID_INIT,
            INIT_STARTED,
            SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
        )
        IDSDKEvents.sendEvent(
            context, ID_INIT, INIT_STARTED,
            SETUP_WORKER_CALL, PARAM_NOT_AVAILABLE
        )
        if (!"LOCAL".equals(environment, ignoreCase = true)) {
            // getFCMProofId checks again with Utility.isGmsAvailable and requests a Firebase token
            // only when that check also returns true.
            if (isGmsAvailable(context)) {
                isFCMorHCM = Const.FCM
                try {
                    // The decrypted value becomes the Firebase API key in getFCMProofId.
                    apiNameDecrypted = Utility.decrypt(
                        "Nt9NoJ1AIKh7IurzaRhTatN5r37d1JIIiCFJbylWf7XxDdfbhGShsk1L/AaclZUf", Const.PACKAGE_NAME
                    )
                } catch (e: Exception) {
                    // After this failure report, execution still continues to getFCMProofId below.
                    releaseInitLock()
                    printer!!.e("Exception " + Log.getStackTraceString(e))
                    printer.d("Exception while decrypting gcm key")
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = Const.ERROR_MSG
                    sendInitEvent(setupFailed)
                    if (iSdkResult != null) {
                        printer.d("Exception while decrypting gcm key, sending callback")
                        iSdkResult!!.onResult(result)
                    }
                }
                getFCMProofId()
            } else if (isHmsAvailable(context)) {
                isFCMorHCM = Const.HCM
                GetProofIDAsyncTask().execute()
            } else {
                printer!!.d("Fallback GMS & HMS are false")
                isFCMorHCM = Const.HCM
                GetProofIDAsyncTask().execute()
            }
        } else {
            // LOCAL mode makes no token request and calls performSetupRequest directly with
            // isFCMorHCM still null.
            try {
                performSetupRequest()
            } catch (e: Exception) {
                releaseInitLock()
                printer!!.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Posted on the default EventBus; subscribers receive InitCompleteEvent on the thread their
     * own subscription mode sets.
     */
    private fun sendInitEvent(event: String) {
        EventBus.getDefault().post(InitCompleteEvent(event))
    }

    /**
     * Fetches the HMS token off the main thread; onPostExecute then calls performSetupRequest on
     * the main thread. It is an inner class so it can write proofId and use appPref.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class GetProofIDAsyncTask : AsyncTask<String?, String?, String?>() {
        override fun doInBackground(vararg params: String?): String? {
            try {
                // Requests a token for Const.AUTHORIZED_HCM_ENTITY with scope Const.HCM. The call
                // blocks, which is why it runs in doInBackground.
                proofId = HmsInstanceId.getInstance(context)
                    .getToken(Const.AUTHORIZED_HCM_ENTITY, Const.HCM)
                printer!!.d("ProofID HCM: $proofId")
                appPref!!.setProofId(proofId)
                // The token may be empty or null; onPostExecute treats both as a missing token.
                return proofId
            } catch (e: Exception) {
                printer!!.e("Exception SetupWorker IOException: " + Log.getStackTraceString(e))
                // On failure the field and the stored value become the literal "proofId", and
                // returning "" sends onPostExecute to its else branch.
                proofId = "proofId"
                appPref!!.setProofId(proofId)
            }
            return ""
        }

        /**
         * Both branches call performSetupRequest. The else branch first stores the literal
         * "proofId", so for a token of "" the setup body sends "proofId" as the proofId.
         */
        override fun onPostExecute(token: String?) {
            try {
                if (!isEmpty(token)) {
                    performSetupRequest()
                } else {
                    printer!!.e("proofId is null")
                    appPref!!.setProofId("proofId")
                    performSetupRequest()
                }
            } catch (e: Exception) {
                releaseInitLock()
                sendInitEvent(setupFailed)
                printer!!.e(EXCEPTION_SETUP_WORKER + Log.getStackTraceString(e))
            }
        }
    }

    companion object {
        /**
         * Prefix for stack-trace logs in this class.
         */
        private const val EXCEPTION_SETUP_WORKER = "Exception SetupWorker: "
    }
}
