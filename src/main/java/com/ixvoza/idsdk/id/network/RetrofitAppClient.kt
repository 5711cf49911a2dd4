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
import cx.u_2
import hv.a0_2
import hv.c0_2
import hv.e0_2
import hv.w_2
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Singleton that holds the last context and the built clients; the retrofit instance is shared
 * until it is reset.
 */
@SuppressLint("StaticFieldLeak")
internal object RetrofitAppClient {
    private var printer: Printer? = null
    private var retrofit: u_2? = null
    private var retrofitApix: u_2? = null
    private var device: Device? = null
    private var mContext: Context? = null
    private var market: String? = null
    private var client: a0_2? = null

    /**
     * printer must already be set by getClient before this is constructed.
     */
    class AddHeaderInterceptor : w_2 {
        init {
            printer!!.d("AddHeaderInterceptor constructor")

        }

        @Throws(IOException::class)
        override fun intercept(chain: w_2.a_2): e0_2 {
            printer!!.d("User-Agent = " + device!!.userAgent)
            val original: c0_2 = chain.c()
            val requestBuilder: c0_2.a_2 = original.i()
            // Request customization: add request headers
            requestBuilder.a("Accept", "application/json")
            requestBuilder.a("User-Agent", device!!.userAgent)
            //Removing the old Content-Type
            requestBuilder.j("Content-Type")
            requestBuilder.a("Content-Type", "application/json")
            val networkType = SdkNetworkInfo.getNetworkType(mContext!!)
            printer!!.d("Network Type: $networkType")
            // Network headers are added only on cellular, and market must be set in that case.
            if (!TextUtils.isEmpty(networkType) && networkType == SdkNetworkInfo.TYPE_CELLULAR) {
                requestBuilder.a("x-vf-onnet", market!!.uppercase(Locale.getDefault()))
                val ipv4 = SdkNetworkInfo.getIPv4Address()
                printer!!.d("ipv4 address: $ipv4")
                // Each IP header is skipped when its address is empty.
                if (!TextUtils.isEmpty(ipv4)) {
                    requestBuilder.a("x-vf-client-ipv4", ipv4!!)
                }
                val ipv6 = SdkNetworkInfo.getIPv6Address()
                printer!!.d("ipv6 address: $ipv6")
                if (!TextUtils.isEmpty(ipv6)) {
                    requestBuilder.a("x-vf-client-ipv6", ipv6!!)
                }

            }
            return chain.b(requestBuilder.b())
        }

    }

    @JvmStatic
    fun cancelAllApiRequest() {
        // Cancels only when both retrofit and client have been built.
        if (retrofit != null) {
            if (client != null) {
                printer!!.d("cancelling api requests")
                client!!.p().a()
            }
        }
    }

    @JvmStatic
    @SuppressLint("StaticFieldLeak")
    fun getClient(mContext: Context?): u_2? {
        printer = Printer.getInstance(mContext!!)
        this.mContext = mContext
        // A change of environment or LOA forces a rebuild, so the new base URL and pinning take
        // effect.
        if (Const.isFromChangeEnvOrLoa) {
            // reset retrofit to null
            retrofit = null
        }
        if (retrofit == null) {
            val sharedPreff: AppSharedPreference? = AppSharedPreference.getInstance(mContext)
            device = Device(mContext)
            printer!!.d("Getting retrofit client...")
            market = sharedPreff?.getMarket()
            // log request and response
            val httpLoggingInterceptor = wv.a_2()
            httpLoggingInterceptor.c(wv.a_2.a_3.BODY)
            try {
                // An empty environment counts as PROD. Non-PROD adds the logging interceptor and
                // three 15-second settings; PROD uses only pinning and headers.
                if (!TextUtils.isEmpty(sharedPreff!!.environment)
                    && !sharedPreff.environment.equals("PROD", ignoreCase = true)
                ) {
                    client = a0_2.a_2()
                        .a(httpLoggingInterceptor)
                        .f(15, TimeUnit.SECONDS)
                        .W(15, TimeUnit.SECONDS)
                        .S(15, TimeUnit.SECONDS)
                        .e(CertfPinner.provideCertificatePinner(mContext)!!)
                        .b(AddHeaderInterceptor())
                        .c()
                } else {
                    client = a0_2.a_2()
                        .e(CertfPinner.provideCertificatePinner(mContext)!!)
                        .b(AddHeaderInterceptor())
                        .c()
                }
            } catch (e: IllegalStateException) {
                printer!!.e("Exception:Retrofit IllegalStateException:  " + Log.getStackTraceString(e))
            } catch (e: Exception) {
                printer!!.e("Exception:Retrofit Exception:  " + Log.getStackTraceString(e))
            }
            // environmentUrl becomes the base URL; sharedPreff must be non-null here.
            retrofit = u_2.b_2()
                .c(sharedPreff!!.environmentUrl)
                .f(client)
                .a(dx.a_2.f())
                .d()
            return retrofit
        } else return retrofit
    }

    fun getLocalHostClient(mContext: Context?): u_2? {
        printer = Printer.getInstance(mContext!!)
        this.mContext = mContext
        // Built only once; later calls return the same instance whatever context they pass.
        if (retrofitApix == null) {
            device = Device(mContext)
            printer!!.d("Getting retrofit client for first time apix")
            var client: a0_2? = null
            try {
                client = a0_2.a_2()
                    .c()
            } catch (e: IllegalStateException) {
                printer!!.e("Exception:Retrofit IllegalStateException:  " + Log.getStackTraceString(e))
            } catch (e: Exception) {
                printer!!.e("Exception:Retrofit Exception:  " + Log.getStackTraceString(e))
            }
            retrofitApix = u_2.b_2()
                .c("http://192.168.1.2:8080")
                .f(client)
                .a(dx.a_2.f())
                .d()
        }
        return retrofitApix
    }
}
