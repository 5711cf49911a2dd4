// Stand-in for the device's fingerprint sensor (test side): a Robolectric shadow of the framework
// BiometricPrompt that keeps the CryptoObject the prompt was started with and, on succeed(), hands it back in
// the AuthenticationResult, as a device does after a matching fingerprint. Robolectric's own success carries a
// null CryptoObject, which the ID SDK's Biometric helper rejects; notRecognised() is a finger it does not know, the
// prompt staying up. Errors and cancel: the inherited authenticateCurrentSessionWithError(code, message).
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class CryptoKeepingShadowBiometricPrompt extends ShadowBiometricPrompt {
    private static CryptoObject crypto;
    private static Executor executor;
    private static AuthenticationCallback callback;

    @Implementation
    @Override
    protected void authenticate(CryptoObject c, CancellationSignal s, Executor e, AuthenticationCallback cb) {
        crypto = c;
        executor = e;
        callback = cb;
        super.authenticate(c, s, e, cb);
    }

    /** A matching fingerprint: the waiting prompt (getCurrentPrompt()) succeeds with its own CryptoObject. */
    public static void succeed() {
        AuthenticationCallback cb = callback;
        AuthenticationResult r = ReflectionHelpers.callConstructor(AuthenticationResult.class,
                ClassParameter.from(CryptoObject.class, crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession", null);
        executor.execute(() -> cb.onAuthenticationSucceeded(r));
    }

    /** A finger the sensor does not recognise: the prompt stays up for another try. */
    public static void notRecognised() {
        AuthenticationCallback cb = callback;
        executor.execute(cb::onAuthenticationFailed);
    }
}
