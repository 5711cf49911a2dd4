package com.ixvoza.core.digiopcocz.react.customClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.VFPreStandIn;

@RunWith(RobolectricTestRunner.class)
public class VFPreNetworkModuleTest {
    private VFPreNetworkModule module;

    @Before
    public void setUp() {
        // Providers are JVM-wide and outlive each test, so the provider is added only when
        // missing.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        VFPreStandIn.start();
        module = new VFPreNetworkModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    /** Settles with the resolved value, or with the reject's arguments as an Object[]. */
    private static Promise recording(CompletableFuture<Object> settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    // Any Promise method other than resolve counts as a reject and stores its
                    // whole argument array. For example, reject(code, message, map) becomes a
                    // three-element Object[]. A later call leaves the first value in place, since
                    // complete ignores it.
                    settled.complete(method.getName().equals("resolve") ? args[0] : args);
                    return null;
                });
    }

    private Object get(String url) throws Exception {
        CompletableFuture<Object> settled = new CompletableFuture<>();
        module.makeGetRequest(url, recording(settled));
        // The timeout turns a promise that never settles into a TimeoutException instead of a hung
        // test.
        return settled.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void getResolvesStatusAndDataAndKeepsCookies() throws Exception {
        get(VFPreStandIn.BASE + "/cookie");
        ReadableMap result = (ReadableMap) get(VFPreStandIn.BASE + "/echo");
        assertEquals(200, result.getInt("status"));
        assertEquals("{\"method\":\"GET\",\"path\":\"/vfpre/echo\",\"cookie\":\"vfpre=1\"}", result.getString("data"));
    }

    @Test
    public void postSendsTheBodyAndResolvesStatusAndData() throws Exception {
        CompletableFuture<Object> settled = new CompletableFuture<>();
        module.makePostRequest(VFPreStandIn.BASE + "/echo", "{\"a\":1}", recording(settled));
        ReadableMap result = (ReadableMap) settled.get(20, TimeUnit.SECONDS);
        assertEquals(200, result.getInt("status"));
        assertEquals("{\"a\":1}", result.getString("data"));
    }

    @Test
    public void withoutThePinnedTrustStoreCallsRejectInsteadOfGoingOut() throws Exception {
        // a context whose resources lack the bundled store: the pinned client can't be built
        Resources app = RuntimeEnvironment.getApplication().getResources();
        // Every openRawResource call throws NotFoundException, whatever the id.
        Resources noStore = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                throw new Resources.NotFoundException("no raw resource " + id);
            }
        };
        module = new VFPreNetworkModule(new ReactApplicationContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the module on this wrapper, and so on noStore, even when
                // it asks for the application context.
                return this;
            }

            @Override
            public Resources getResources() {
                return noStore;
            }
        }));
        Object settled = get(VFPreStandIn.BASE + "/echo");
        // If the promise was resolved instead, the failure message prints the value it got.
        assertTrue(String.valueOf(settled), settled instanceof Object[]);
        assertEquals("HTTP_ERROR", ((Object[]) settled)[0]);
    }

    @Test
    public void non2xxAndTransportFailuresRejectWithHttpError() throws Exception {
        // A 404 rejects with a code, a message and a map holding the status and the body.
        Object[] rejected = (Object[]) get(VFPreStandIn.BASE + "/status/404");
        assertEquals("HTTP_ERROR", rejected[0]);
        assertEquals("Request failed with code: 404", rejected[1]);
        ReadableMap info = (ReadableMap) rejected[2];
        assertEquals(404, info.getInt("status"));
        assertEquals("{\"status\":404}", info.getString("data"));

        // A host that does not resolve takes the transport-failure path, which rejects with the
        // same code.
        Object[] dead = (Object[]) get("https://dead-host.example/vfpre/echo");
        assertEquals("HTTP_ERROR", dead[0]);
    }
}
