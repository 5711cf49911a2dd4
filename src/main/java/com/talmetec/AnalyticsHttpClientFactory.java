package com.talmetec;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class AnalyticsHttpClientFactory implements OkHttpClientFactory {
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Each call builds a new client, and the interceptor is fetched from AnalyticsHelper again
        // each time.
        return new OkHttpClient.Builder()
            .cookieJar(new ReactCookieJarContainer())
            .a(AnalyticsHelper.getNetworkInterceptor())
            .f(0, TimeUnit.MILLISECONDS)
            .S(0, TimeUnit.MILLISECONDS)
            .W(0, TimeUnit.MILLISECONDS)
            .build();
    }

    /**
     * Package-private, so only code in com.talmetec, such as installNetworkClient, can create it.
     */
    AnalyticsHttpClientFactory() {}
}
