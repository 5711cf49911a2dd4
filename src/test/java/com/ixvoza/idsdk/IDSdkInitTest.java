package com.ixvoza.idsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvoza.idsdk.id.setupsdk.SetupAgainWorker;
import com.ixvoza.idsdk.id.setupsdk.SymmetricKeyExpiryWorker;
import com.ixvoza.idsdk.id.storage.ServerKeys;
import com.ixvoza.idsdk.id.utils.InitSemaphore;
import com.ixvoza.idsdk.id.utils.Result;
import com.ixvoza.idsdk.ui.SplashScreenActivity;
import com.ixvoza.idsdk.utils.EnvironmentType;
import com.ixvoza.idsdk.utils.InitConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.AndroidKeyStoreProvider;
import stubs.IdentityStandIn;

/** Job 1 of the ID SDK: init through the splash screen and SetUpWorker against the identity stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IDSdkInitTest {
    /**
     * The theme is set before super.onCreate so the activity is created with it.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * A copy-on-write list, because results are added from SDK callbacks that may run off the test
     * thread while pump reads the size.
     */
    private final List<Result> results = new CopyOnWriteArrayList<>();
    private Host host;
    private IDSdk sdk;
    private SplashScreenActivity splash;

    @Before
    public void setUp() {
        // inside the test, after Robolectric has put Conscrypt first: the stand-in server's TLS comes from it
        AndroidKeyStoreProvider.install();
        IdentityStandIn.start();
        host = Robolectric.buildActivity(Host.class).setup().get();
        sdk = new IDSdk(host, EnvironmentType.STAGING, true, results::add);
        sdk.clearData(""); // the SDK's state is process-wide
    }

    @Test
    public void initRunsSetupThroughTheSplashScreenOnce() throws Exception {
        sdk.initializeSdk(config("gb"), host, results::add);
        Result result = pump(1);
        assertEquals(result.message, 200, result.code);
        assertEquals("Init Completed", result.message);
        assertTrue(splash.isFinishing());
        assertTrue(sdk.initStatus());
        // A successful setup leaves a server symmetric key in storage.
        assertTrue(new ServerKeys(host).loadSymmetric() != null);
        assertTrue(IdentityStandIn.received().stream().anyMatch(r -> r.startsWith("GET /v1/sdk/" + sdk.getSdkId() + "/complete/")));

        // A second init after success answers at once, with no pump, and no new activity is
        // started.
        sdk.initializeSdk(config("gb"), host, results::add);
        assertEquals(2, results.size());
        assertEquals(200, results.get(1).code);
        assertEquals("SDK already initialized", results.get(1).message);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void setupAgainAndKeyRefreshAnswerEachRefusalOnce() throws Exception {
        sdk.initializeSdk(config("gb"), host, results::add);
        pump(1);
        // The permit count read here is the value each round below must end with.
        InitSemaphore permit = InitSemaphore.Companion.getInstance(1);
        int permits = permit.availablePermits();
        // Each row is {path, status text}: setup refused, complete refused with and without text,
        // and an empty row where nothing is refused.
        String[][] refusals = {{"/setup/", "Service Unavailable"}, {"/complete/", "Service Unavailable"}, {"/complete/", null}, {}};
        for (String[] refusal : refusals) {
            results.clear();
            assertTrue(permit.tryAcquire()); // the caller of setup again holds the init permit
            if (refusal.length > 0) IdentityStandIn.unavailable(refusal[0], 503, refusal[1]);
            Result result = run(c -> new SetupAgainWorker(host).start(c));
            // A refused call gives 503; when nothing is refused, the worker ends with 5012.
            assertEquals(refusal.length > 0 ? 503 : 5012, result.code);
            assertEquals(1, results.size());
            // After each round the count is back to its start value, so the permit taken above has
            // been returned.
            assertEquals(permits, permit.availablePermits());
        }
        for (String text : new String[] {"Service Unavailable", null}) {
            results.clear();
            // The key refresh is refused once with status text and once without.
            IdentityStandIn.unavailable("/channelKey/refresh", 503, text);
            Result result = run(c -> new SymmetricKeyExpiryWorker(host).start(c));
            assertEquals(503, result.code);
            assertEquals(1, results.size());
            // The 503 comes back both as the returned result and as the single callback result.
            assertEquals(503, results.get(0).code);
        }
    }

    @Test
    public void initWithoutMarketFails() throws Exception {
        // An empty market is answered at once with 5001, so no pump is needed.
        sdk.initializeSdk(config(""), host, results::add);
        assertEquals(1, results.size());
        assertEquals(5001, results.get(0).code);
        assertEquals("Market cannot be empty/null", results.get(0).message);
    }

    @Test
    public void initWithoutActivityFails() throws Exception {
        InitConfig config = config("gb");
        config.context = null; // no current activity
        // Read before the call; a null context must leave this count unchanged.
        int permits = InitSemaphore.Companion.getInstance(1).availablePermits();
        sdk.initializeSdk(config, host, results::add);
        assertEquals(1, results.size());
        assertEquals("initializeSdk: Context is null", results.get(0).message);
        assertEquals(permits, InitSemaphore.Companion.getInstance(1).availablePermits());
    }

    @Test
    public void initRefusedByTheGatewayAnswersOnceAndEndsTheInit() throws Exception {
        // count tracks how many results the callback should hold by now; each refused init adds
        // one.
        int count = 0, permits = InitSemaphore.Companion.getInstance(1).availablePermits();
        for (String path : new String[] {"/setup/", "/complete/"}) {
            for (String text : new String[] {"Service Unavailable", null}) {
                IdentityStandIn.unavailable(path, 503, text);
                sdk.initializeSdk(config("gb"), host, results::add);
                // pump(++count) waits for exactly one more result than the last round.
                Result result = pump(++count);
                assertEquals(503, result.code);
                assertEquals(path.equals("/setup/") ? "SetupApi failed" : "SetupCompleteApi failed", result.message);
                assertEquals(permits, InitSemaphore.Companion.getInstance(1).availablePermits());
            }
        }
        // After four refused inits, an init with nothing refused still completes, so the refusals
        // did not leave init blocked.
        sdk.initializeSdk(config("gb"), host, results::add);
        assertEquals("Init Completed", pump(++count).message);
    }

    @Test
    public void initWhileAnotherIsRunningAnswers5007() throws Exception {
        // The first call runs; the next two find init already running and answer 5007 at once,
        // without a pump.
        sdk.initializeSdk(config("gb"), host, results::add);
        sdk.initializeSdk(config("gb"), host, results::add);
        sdk.initializeSdk(config("gb"), host, results::add); // the 5007 answer keeps the running init's permit
        assertEquals(2, results.size());
        assertEquals(5007, results.get(0).code);
        assertEquals(5007, results.get(1).code);
        // The third result is the first init's completion, which arrives after the two 5007
        // answers.
        assertEquals(200, pump(3).code);
    }

    /**
     * Only the market varies; the context is always the host activity.
     */
    private InitConfig config(String market) {
        InitConfig config = new InitConfig();
        config.context = host;
        config.market = market;
        return config;
    }

    /** Runs a worker's suspending start to its end. */
    private static Result run(Function1<Continuation<? super Result>, Object> start) throws InterruptedException {
        // The worker's start gets the coroutine's continuation and runs to its result on this
        // thread.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> start.invoke(c));
    }

    /** Runs the main looper, builds the activities the SDK starts, until the callback has its n-th result. */
    private Result pump(int count) throws InterruptedException {
        // On the 30-second deadline the loop stops, and the size assertion below fails.
        long end = System.currentTimeMillis() + 30_000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only a started splash screen is built; other started intents are taken off the queue
            // and dropped.
            if (started != null && SplashScreenActivity.class.getName().equals(started.getComponent().getClassName())) {
                splash = Robolectric.buildActivity(SplashScreenActivity.class, started).setup().get();
            }
            Thread.sleep(10);
        }
        // A last idle runs anything posted after the final result arrived.
        shadowOf(Looper.getMainLooper()).idle();
        // Too many results fail here as well, so a duplicate answer is caught.
        assertEquals(count, results.size());
        return results.get(count - 1);
    }
}
