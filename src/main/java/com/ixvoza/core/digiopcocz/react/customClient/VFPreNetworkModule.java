/*
 * React Native module that sends JSON GET and POST requests through one OkHttpClient, built once
 * in the constructor with a trust store from a bundled raw resource and a cookie jar. Both methods
 * enqueue the call and settle the JS promise from the OkHttp callback: a 2xx response resolves
 * with a map of "status" and "data", other codes reject with "HTTP_ERROR" and the same map,
 * transport failures reject with "HTTP_ERROR" and only a message, and a failed body read rejects
 * with "IO_ERROR". Because both methods share the client, cookies stored from any response are
 * offered to later calls of either method.
 */
package com.ixvoza.core.digiopcocz.react.customClient;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.ixvoza.core.digiopcocz.react.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import trust.PinnedTrustManager;

public class VFPreNetworkModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private final OkHttpClient client;

    public VFPreNetworkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Runs after reactContext is stored, because createCustomOkHttpClient reads resources
        // through that field; if it ran first, the resulting NullPointerException would be caught
        // and every request would fail.
        this.client = createCustomOkHttpClient();
    }

    /**
     * Trust comes from the bundled BKS store through PinnedTrustManager. If any step throws, the
     * client returned fails every call with that error (an IOException, so the promise rejects with
     * "HTTP_ERROR"), and no request goes out without this setup.
     */
    private OkHttpClient createCustomOkHttpClient() {
        try {
            // The raw resource must be a BKS keystore, or load throws and the failing client is
            // used.
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream inputStream = reactContext.getResources().openRawResource(R.raw.global_certificate);
            trustStore.load(inputStream, "".toCharArray()); // Empty password for BKS file

            PinnedTrustManager trustManager = new PinnedTrustManager(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random are filled from the installed providers'
            // defaults, so only trust decisions go to the pinned manager.
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // OkHttp takes the trust manager alongside the factory so its own certificate handling
            // uses the same manager the context was initialised with.
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

            CookieManager cookieManager = new CookieManager();
            // ACCEPT_ALL stores cookies from any host, where the default policy keeps only those
            // from the original server.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // No CookieStore is given, so cookies live in memory only as long as this client and
            // are gone when the module is recreated.
            JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);
            clientBuilder.cookieJar(cookieJar);

            return clientBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            // No request goes out unpinned: each call fails with the setup error
            return new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        throw new IOException("Pinned TLS setup failed: " + e, e);
                    })
                    .build();
        }
    }

    @ReactMethod
    public void makeGetRequest(String url, Promise promise) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .build();

        // enqueue returns at once and the callback runs on an OkHttp worker thread; each path
        // through it settles the promise once.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // DNS, connection and TLS handshake failures, and the setup error from the
                // fallback client, arrive here with no status map.
                promise.reject("HTTP_ERROR", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers codes 200 to 299; a 404, for example, rejects with the
                // message "Request failed with code: 404" and userInfo holding the error body as
                // data and 404 as status.
                if (!response.isSuccessful()) {
                    try {
                        WritableMap resultMap = new WritableNativeMap();
                        if (response.body() != null) {
                            // string() reads the whole body into memory and closes it, so the body
                            // can be read only once per response.
                            resultMap.putString("data", response.body().string());
                        }
                        resultMap.putInt("status", response.code());
                        promise.reject("HTTP_ERROR", "Request failed with code: " + response.code(), resultMap);
                    } catch (IOException e) {
                        // If the error body can't be read, the status code is not reported and
                        // only the read error reaches JavaScript.
                        promise.reject("IO_ERROR", e.getMessage());
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                    // Returning here keeps the success block from settling the promise a second
                    // time or reading the already consumed body.
                    return;
                }

                try {
                    String responseData = response.body().string();
                    WritableMap resultMap = new WritableNativeMap();
                    resultMap.putInt("status", response.code());
                    resultMap.putString("data", responseData);
                    promise.resolve(resultMap);
                } catch (IOException e) {
                    promise.reject("IO_ERROR", e.getMessage());
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    @ReactMethod
    public void makePostRequest(String url, String body, Promise promise) {
        // With no charset in the media type, OkHttp encodes the string as UTF-8 and sends
        // "application/json; charset=utf-8", replacing the Content-Type header added below.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject("HTTP_ERROR", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    try {
                        WritableMap resultMap = new WritableNativeMap();
                        if (response.body() != null) {
                            resultMap.putString("data", response.body().string());
                        }
                        resultMap.putInt("status", response.code());
                        promise.reject("HTTP_ERROR", "Request failed with code: " + response.code(), resultMap);
                    } catch (IOException e) {
                        promise.reject("IO_ERROR", e.getMessage());
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                    return;
                }

                try {
                    WritableMap resultMap = new WritableNativeMap();
                    // A response with no body resolves with only "status".
                    if (response.body() != null) {
                        resultMap.putString("data", response.body().string());
                    }
                    resultMap.putInt("status", response.code());
                    promise.resolve(resultMap);
                } catch (IOException e) {
                    promise.reject("IO_ERROR", e.getMessage());
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name in NativeModules, so renaming it breaks
        // every caller.
        return "VFPreNetworkModule";
    }
}
