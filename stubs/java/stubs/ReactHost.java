// Stand-in for the React Native host app (MainApplication + the bridge's instance manager), which this
// project's bridge modules run in: it starts the stand-ins behind the hosts the modules reach, registers
// Bouncy Castle and the keystore stand-in, does what the host's start does for these packages
// (AnalyticsModule.launch(), AnalyticsHelper.installNetworkClient()), builds a ReactApplicationContext on
// the Robolectric application with the JS side attached and a resumed HostActivity, and creates every
// module of every package once, as the bridge does. Before the host's start it attaches the manifest's
// providers (SecLib's default setup, the process lifecycle), as the platform does once per process.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.core.CoreReactPackage;
import com.dormeria.CrashReportPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import com.ixvoza.core.digiopcocz.react.RBIdSdkPackage;
import com.ixvoza.lib.seclibng.SecLib;
import com.ixvoza.lib.seclibng.SecLibProvider;
import com.ixvoza.lib.seclibng.common.components.basecomponent.SharedComponent;
import com.talmetec.AnalyticsHelper;
import com.talmetec.AnalyticsModule;
import com.talmetec.AnalyticsPackage;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class ReactHost {
    /** What the collector asks of the app: send stored events once 5 are waiting, or after 2 s. */
    private static final String COLLECTOR_SETTINGS = "{\"flush_event_count\": 5, \"flush_interval_seconds\": 2}";
    public final ReactApplicationContext context;
    public final HostActivity activity;
    /** The host activity's lifecycle, for the app going to the background and back. */
    public final ActivityController<HostActivity> hostLifecycle;
    public final JsSide js;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<Activity> started = new ArrayList<>();

    private ReactHost() {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        Collector.register();
        Collector.setSettings(COLLECTOR_SETTINGS);
        IdentityStandIn.start();
        VFPreStandIn.start();
        TealiumStandIn.start();
        AdobeIdStandIn.start();
        AndroidKeyStoreProvider.install();
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device");
        attachProviders();
        AnalyticsModule.launch();
        AnalyticsHelper.installNetworkClient();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        js = JsSide.attach(context);
        TurboReactPackage[] packages = {new CoreReactPackage(), new CrashReportPackage(), new AnalyticsPackage(), new RBIdSdkPackage()};
        for (TurboReactPackage reactPackage : packages) {
            for (ReactModuleInfo info : reactPackage.getReactModuleInfoProvider().getReactModuleInfos().values()) {
                NativeModule module = reactPackage.getModule(info.name(), context);
                modules.put(module.getName(), module);
            }
        }
        hostLifecycle = Robolectric.buildActivity(HostActivity.class).setup();
        activity = hostLifecycle.get();
        context.onHostResume(activity);
        idle(100);
    }

    public static ReactHost start() {
        return new ReactHost();
    }

    /** The manifest's providers, attached once per process: the sandbox keeps SecLib's default instance
     *  from an earlier start, so they are attached only while it isn't there. */
    private static void attachProviders() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // a new app: the process-wide lifecycle flow would replay the last one's activity events
        SharedComponent shared = SharedComponent.Companion.getInstance();
        if (shared != null) shared.getLifeCycleFlow().resetReplayCache();
        try {
            SecLib.getInstance(packageName);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(SecLibProvider.class, "com.ixvoza.idsdk.seclibprovider");
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixvoza.idsdk.lifecycle-process");
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    /** The activity on top: the last one started (by the host or the SDK) that is not finishing. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) return started.get(i);
        }
        return activity;
    }

    /** Lets ms pass: the main looper runs what falls due while the background threads work, and the
     *  activities the code starts come up, as the platform would bring them. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    started.add(Robolectric.buildActivity(type, intent).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the result settles or timeoutMs pass; true when it settled. */
    public boolean await(JsResult result, long timeoutMs) {
        return idleUntil(result::settled, timeoutMs);
    }

    /** Idles until the condition holds or timeoutMs pass; true when it holds. */
    public boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(10);
        return condition.getAsBoolean();
    }
}
