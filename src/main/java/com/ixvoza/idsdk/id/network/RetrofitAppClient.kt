/*
 * Singleton that lazily builds and caches two Retrofit instances. getClient targets the
 * environment URL from shared preferences, with certificate pinning and a network interceptor that
 * sets JSON and User-Agent headers and, on cellular only, market and client-IP headers; non-PROD
 * environments also get body logging and 15-second timeouts. The interceptor reads printer,
 * device, mContext and market from this object, so getClient must have set them before any request
 * runs. cancelAllApiRequest cancels through the stored OkHttpClient, and getLocalHostClient builds
 * a separate plain client that is never rebuilt.
 */
package com.ixvoza.idsdk.id.network

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.ixvoza.idsdk.id.constants.CertfPinner
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.Device
import com.ixvoza.idsdk.id.utils.SdkNetworkInfo
import com.ixvoza.idsdk.utils.Printer
import androidx.core.content.ContextCompat
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The Context kept here is overwritten on every getClient or getLocalHostClient call, so it always
 * refers to the last one passed.
 */
@SuppressLint("StaticFieldLeak")
internal object RetrofitAppClient {
    private var printer: Printer? = null
    private var retrofit: Retrofit? = null
    private var retrofitApix: Retrofit? = null
    private var device: Device? = null
    private var mContext: Context? = null
    private var market: String? = null
    /**
     * Only the main instance's client is stored here; getLocalHostClient uses a local one, so
     * cancelAllApiRequest never touches its calls.
     */
    private var client: OkHttpClient? = null

    /**
     * Added as a network interceptor, so it runs for each network request. The application-level
     * logging interceptor does not show the headers it adds.
     */
    class AddHeaderInterceptor : Interceptor {
        init {
            // The constructor dereferences printer, so it works only after getClient has assigned
            // it.
            printer!!.d("AddHeaderInterceptor constructor")

        }

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            printer!!.d("User-Agent = " + device!!.userAgent)
            val original: Request = chain.request()
            val requestBuilder: Request.Builder = original.newBuilder()
            // Request customization: add request headers
            requestBuilder.addHeader("Accept", "application/json")
            requestBuilder.addHeader("User-Agent", device!!.userAgent)
            //Removing the old Content-Type
            requestBuilder.removeHeader("Content-Type")
            requestBuilder.addHeader("Content-Type", "application/json")
            val networkType = SdkNetworkInfo.getNetworkType(mContext!!)
            printer!!.d("Network Type: $networkType")
            // The market header is sent only on cellular, uppercased with the default locale, and
            // throws if preferences held no market.
            if (!TextUtils.isEmpty(networkType) && networkType == SdkNetworkInfo.TYPE_CELLULAR) {
                requestBuilder.addHeader("x-vf-onnet", market!!.uppercase(Locale.getDefault()))
                val ipv4 = SdkNetworkInfo.getIPv4Address()
                printer!!.d("ipv4 address: $ipv4")
                // Each IP header is added only when that address is non-empty; for example, an
                // IPv4-only cellular link sends just x-vf-client-ipv4.
                if (!TextUtils.isEmpty(ipv4)) {
                    requestBuilder.addHeader("x-vf-client-ipv4", ipv4!!)
                }
                val ipv6 = SdkNetworkInfo.getIPv6Address()
                printer!!.d("ipv6 address: $ipv6")
                if (!TextUtils.isEmpty(ipv6)) {
                    requestBuilder.addHeader("x-vf-client-ipv6", ipv6!!)
                }

            }
            return chain.proceed(requestBuilder.build())
        }

    }

    @JvmStatic
    fun cancelAllApiRequest() {
        if (retrofit != null) {
            if (client != null) {
                printer!!.d("cancelling api requests")
                // cancelAll cancels both queued and running calls on this client's dispatcher.
                client!!.dispatcher().cancelAll()
            }
        }
    }

    @JvmStatic
    @SuppressLint("StaticFieldLeak")
    fun getClient(mContext: Context?): Retrofit? {
        printer = Printer.getInstance(mContext!!)
        this.mContext = mContext
        // The flag is not cleared here, so every getClient call rebuilds the client while it stays
        // true.
        if (Const.isFromChangeEnvOrLoa) {
            // reset retrofit to null
            retrofit = null
        }
        if (retrofit == null) {
            val sharedPreff: AppSharedPreference? = AppSharedPreference.getInstance(mContext)
            device = Device(mContext)
            printer!!.d("Getting retrofit client...")
            market = sharedPreff?.market
            // log request and response
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            try {
                // Any environment other than PROD, compared case-insensitively, gets body logging
                // and 15-second timeouts. An empty value or "prod" gets OkHttp's defaults without
                // body logging.
                if (!TextUtils.isEmpty(sharedPreff!!.environment)
                    && !sharedPreff.environment.equals("PROD", ignoreCase = true)
                ) {
                    client = OkHttpClient.Builder()
                        .addInterceptor(httpLoggingInterceptor)
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .certificatePinner(CertfPinner.provideCertificatePinner(mContext)!!)
                        .addNetworkInterceptor(AddHeaderInterceptor())
                        .build()
                } else {
                    client = OkHttpClient.Builder()
                        .certificatePinner(CertfPinner.provideCertificatePinner(mContext)!!)
                        .addNetworkInterceptor(AddHeaderInterceptor())
                        .build()
                }
            } catch (e: IllegalStateException) {
                printer!!.e("Exception:Retrofit IllegalStateException:  " + Log.getStackTraceString(e))
            } catch (e: Exception) {
                printer!!.e("Exception:Retrofit Exception:  " + Log.getStackTraceString(e))
            }
            // Callbacks from enqueued calls are posted to the main thread. The base URL is read
            // fresh from preferences each time the client is rebuilt.
            retrofit = Retrofit.Builder()
                .baseUrl(sharedPreff!!.environmentUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(mContext))
                .build()
            return retrofit
        } else return retrofit
    }

    /**
     * Built once and cached. It has no pinning, interceptors or custom timeouts, and an
     * environment change does not rebuild it.
     */
    fun getLocalHostClient(mContext: Context?): Retrofit? {
        printer = Printer.getInstance(mContext!!)
        this.mContext = mContext
        if (retrofitApix == null) {
            // Overwrites the shared device that AddHeaderInterceptor reads for the main client's
            // User-Agent.
            device = Device(mContext)
            printer!!.d("Getting retrofit client for first time apix")
            var client: OkHttpClient? = null
            try {
                client = OkHttpClient.Builder()
                    .build()
            } catch (e: IllegalStateException) {
                printer!!.e("Exception:Retrofit IllegalStateException:  " + Log.getStackTraceString(e))
            } catch (e: Exception) {
                printer!!.e("Exception:Retrofit Exception:  " + Log.getStackTraceString(e))
            }
            retrofitApix = Retrofit.Builder()
                .baseUrl("http://192.168.1.2:8080")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofitApix
    }
}
