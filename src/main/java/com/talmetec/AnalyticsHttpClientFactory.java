/*
 * Builds the OkHttpClient that React Native networking uses. It has React's cookie jar and the
 * analytics network interceptor, and its connect, read and write timeouts are zero, which OkHttp
 * treats as no timeout.
 */
package com.talmetec;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class AnalyticsHttpClientFactory implements OkHttpClientFactory {
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Each call builds a new client and asks AnalyticsHelper for the interceptor at that
        // moment.
        return new OkHttpClient.Builder()
            .cookieJar(new ReactCookieJarContainer())
            .addInterceptor(AnalyticsHelper.getNetworkInterceptor())
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    }

    /**
     * Package-private, so only code in com.talmetec, such as installNetworkClient, can create it.
     */
    AnalyticsHttpClientFactory() {}
}
