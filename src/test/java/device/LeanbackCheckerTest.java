/*
 * Checks LeanbackChecker.hasLeanback against Robolectric's package manager: it gives false until
 * the leanback system feature is declared, true after, and false for a null context.
 */
package device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeanbackCheckerTest {

    @Test
    public void answersTheLeanbackFeatureAndFalseWithoutAContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(LeanbackChecker.INSTANCE.hasLeanback(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(LeanbackChecker.INSTANCE.hasLeanback(app));
        // Null is answered with false, without an exception, even though the feature is now
        // declared.
        assertFalse(LeanbackChecker.INSTANCE.hasLeanback(null));
    }
}
