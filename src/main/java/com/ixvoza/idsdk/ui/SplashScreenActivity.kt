/*
 * Runs the SDK's first-time setup behind a splash layout. onCreate takes the INIT_KEY callback
 * from Const.callBackMap, loads the market's local translation maps, builds the Retrofit client,
 * creates keystore keys and then calls callInit. init refuses rooted devices, and otherwise starts
 * a SetUpWorker under the init lock or reports that setup is already in progress. The screen
 * closes when callInit's callback fires, on back press, or when an InitCompleteEvent arrives while
 * it is registered on the default EventBus.
 */
package com.ixvoza.idsdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.ixvoza.idsdk.R
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.eventbus.InitCompleteEvent
import com.ixvoza.idsdk.id.exceptions.AesException
import com.ixvoza.idsdk.id.exceptions.RsaException
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.setupsdk.SetUpWorker
import com.ixvoza.idsdk.id.storage.AndroidKeyStore
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.FileUtils
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.InitSemaphore
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.utils.Printer
import java.security.KeyStoreException
import java.util.concurrent.ConcurrentHashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class SplashScreenActivity : AppCompatActivity() {
    var printer: Printer? = null
    private var iSdkResult: ISdkResult? = null
    private var appPrefs: AppSharedPreference? = null
    private var market: String? = null

    /**
     * The wrapper passed to init marks login complete only on code 200. It forwards every result
     * to the INIT_KEY callback and then finishes the screen.
     */
    @Synchronized
    private fun callInit() {
        printer!!.d("calling init....")
        init { result ->
            if (result!!.code == 200) {
                printer!!.d(
                    "init result.getMessage() : " +
                        result.message
                )
                appPrefs!!.setLoginComplete(true)
                iSdkResult!!.onResult(result)
            } else {
                printer!!.d(
                    "init Error result.getMessage() : " +
                        result.message
                )
                iSdkResult!!.onResult(result)
            }
            finish()
        }
    }

    /**
     * From API 23 it makes an RSA key and a default AES key; below that, only an RSA key, using
     * this context. Market and BASIC_INIT_DONE are saved only when neither caught exception is
     * thrown, since the catch skips those lines.
     */
    private fun initAppKeys() {
        printer!!.d("Calling SDK Init Keys")
        printer!!.d("appPref.getBasicInit() status : :" + appPrefs!!.basicInit)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AndroidKeyStore.generateRsa(Keys.CLIENT_SETUP)
                AndroidKeyStore.generateAes(Keys.DEFAULT_SYMMETRIC, false)
            } else {
                AndroidKeyStore.generateRsa(this, Keys.CLIENT_SETUP)
            }

            appPrefs!!.setMarket(market)
            appPrefs!!.setBasicInit(Prefs.BASIC_INIT_DONE)
        } catch (rse: RsaException) {
            printer!!.e("Error while generating keystore keys$rse")
        } catch (ae: AesException) {
            printer!!.e("Error while generating keystore keys$ae")
        }
    }

    @Synchronized
    fun init(iSdkResult: ISdkResult?) {
        printer!!.d("*****************Init api called***********************")
        // The shared Const.iSdkResult becomes the callback passed in, so later results reported
        // through it reach callInit's wrapper.
        Const.iSdkResult = iSdkResult
        // isRooted runs twice, here and in the check below. On a rooted device each run clears the
        // preferences and deletes the keystore keys.
        printer!!.d("isRooted(context) ? :" + isRooted(this))
        val result = Result()
        if (isRooted(this) == Const.ROOTED) {
            printer!!.d("Device is rooted, sdk wont work on rooted device")

            result.code = ErrorCode.FAILURE_CODE
            result.message = Const.DEVICE_ROOTED

            iSdkResult?.onResult(result)
        } else {
            printer!!.d("is sdk & device reset called ? :" + appPrefs!!.isResetSDkSuccess)
            printer!!.d("perform setup...")
            // When the lock is free, the worker starts and the lock is then taken. When it is
            // held, one InitSemaphore permit is released and IDSDK_IN_PROGRESS_CODE is reported.
            if (!Lock.isInitLocked(this)) {
                printer!!.d("inside loop init...")
                val environment = appPrefs!!.environment
                val setUpWorker = SetUpWorker(this, environment)
                setUpWorker.start()
                Lock.acquireInitLock(this)
            } else {
                printer!!.d("outside loop init...")
                printer!!.w("Initialization in progress...")
                InitSemaphore.getInstance(1).release()
                result.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
                result.message = ErrorCode.INIT_INPROGRESS_EXCEPTION
                iSdkResult?.onResult(result)
            }
        }
    }

    /**
     * On a rooted device this wipes all preferences and keystore keys, including those initAppKeys
     * just made, before returning ROOTED. A KeyStoreException is only logged.
     */
    fun isRooted(context: Context): String {
        val rootedFlag = Utility.isRooted(context)
        if (rootedFlag == Const.ROOTED) {
            printer!!.d(Const.DEVICE_ROOTED)
            appPrefs!!.clearAllPreferences("")
            try {
                AndroidKeyStore.deleteAllKeystoreKeys()
            } catch (e: KeyStoreException) {
                printer!!.e("Exception KeyStoreException " + Log.getStackTraceString(e))
            }
            return Const.ROOTED
        }
        return Const.NON_ROOTED
    }

    override fun onBackPressed() {
        super.onBackPressed()
        printer!!.d("onBackPressed()")
        // Sets the global back-press flag and cancels all API requests. The cancel result goes
        // straight to the INIT_KEY callback, bypassing callInit's wrapper.
        Const.IS_BACK_PRESS = true
        RetrofitAppClient.cancelAllApiRequest()
        if (iSdkResult != null) {
            val result = Result()
            result.message = ErrorCode.INIT_CANCELLED_MSG
            result.code = ErrorCode.INIT_CANCEL_ERROR_CODE
            result.data = ""
            result.url = ""
            iSdkResult!!.onResult(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        printer = Printer.getInstance(this)
        appPrefs = AppSharedPreference.getInstance(this)

        // When no map exists, an empty one is created, so iSdkResult is null on a first launch.
        if (Const.callBackMap != null)
            iSdkResult = Const.callBackMap!![Const.INIT_KEY]
        else {
            Const.callBackMap = ConcurrentHashMap()
            iSdkResult = Const.callBackMap!![Const.INIT_KEY]
        }

        if (!Utility.checkInternetConnection(this)) {
            printer!!.d("No internet connection!")
        }

        printer!!.d("SDK getInstance started for the very first time")
        printer!!.d("Environment Selected :" + appPrefs!!.environmentUrl)

        // Market stored in the preferences
        market = appPrefs!!.market

        // The same loader runs twice, filling the two fields from separate calls.
        Const.transifexMap = FileUtils.getLocalTransifexMap(this, market)
        Const.transifexMapAsset = FileUtils.getLocalTransifexMap(this, market)
        printer!!.d("Local Transifex Map: " + Const.transifexMap!!.size)
        val mRetrofitClient = RetrofitAppClient.getClient(this)
        mRetrofitClient!!.create(IApiService::class.java)
        initAppKeys()
        // Runs after initAppKeys, so the keys already exist when setup starts.
        callInit()
    }

    /**
     * Events arrive only between onStart and onStop; an event posted while the screen is stopped
     * is missed.
     */
    @Subscribe
    fun onReceiveEvent(initCompleteEvent: InitCompleteEvent) {
        printer!!.d("SplashScreen onReceiveEvent: ${initCompleteEvent.message}")
        finish()
    }

    override fun onStart() {
        super.onStart()
        printer!!.d("onStart")
        // Paired with unregister in onStop, so the subscription never outlives the visible screen.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        printer!!.d("onStop")
        EventBus.getDefault().unregister(this)
    }
}
