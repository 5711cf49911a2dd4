/*
 * Checks how provider and random settings fall back when they are left unset.
 */
package app.crypto.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import org.junit.Test;

public class ProviderConfigTest {

    @Test
    public void eachPurposeFallsBackToTheSharedProviderWhichMayBeNull() {
        Provider shared = Security.getProviders()[0];
        Provider cipher = Security.getProviders()[1];
        // Only the cipher purpose is given here, so the mac and signature lookups return the
        // shared provider instead.
        ProviderConfig config = new ProviderConfig(shared, cipher, null, null, null);
        assertSame(cipher, config.getCipherProvider());
        assertSame(shared, config.getMacProvider());
        assertSame(shared, config.getSignatureProvider());
        // With nothing set, the fallback itself is null, so the lookup returns null.
        assertNull(new ProviderConfig().getSignatureProvider());
    }

    @Test
    public void aNullRandomGivesAFreshSecureRandomOnEachCall() {
        CryptoConfig unset = new CryptoConfig();
        assertNotNull(unset.getRandom());
        // An unset random is not cached, so two calls give two different instances.
        assertNotSame(unset.getRandom(), unset.getRandom());
        SecureRandom random = new SecureRandom();
        // A random that is supplied is returned as that same instance.
        assertSame(random, new CryptoConfig(null, random).getRandom());
    }
}
