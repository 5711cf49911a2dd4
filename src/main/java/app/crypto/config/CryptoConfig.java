/*
 * Holds an optional security provider and random source for cryptographic code, where getRandom
 * creates a new SecureRandom on each call when none was supplied.
 */
package app.crypto.config;

import java.security.Provider;
import java.security.SecureRandom;

public class CryptoConfig {
    private Provider provider;

    private SecureRandom random;

    public CryptoConfig() {
        this(null, null);
    }

    public CryptoConfig(Provider provider, SecureRandom random) {
        this.provider = provider;
        this.random = random;
    }

    public Provider getProvider() {
        return provider;
    }

    public SecureRandom getRandom() {
        return random == null ? new SecureRandom() : random;
    }
}
