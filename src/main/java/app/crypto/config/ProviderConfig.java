/*
 * Extends the shared provider and random configuration with separate providers for ciphers, MACs
 * and signatures. Each of these getters falls back to the shared provider when its own provider is
 * null.
 */
package app.crypto.config;

import java.security.Provider;
import java.security.SecureRandom;

public final class ProviderConfig extends CryptoConfig {
    private Provider cipherProvider;

    private Provider macProvider;

    private Provider signatureProvider;

    public ProviderConfig() {
        // The no-argument form leaves every provider and the random source null, so each provider
        // getter returns null and getRandom creates a new SecureRandom.
        this(null, null, null, null, null);
    }

    public ProviderConfig(Provider provider, Provider cipherProvider, Provider macProvider,
                          Provider signatureProvider, SecureRandom random) {
        super(provider, random);
        this.cipherProvider = cipherProvider;
        this.macProvider = macProvider;
        this.signatureProvider = signatureProvider;
    }

    public Provider getMacProvider() {
        return macProvider == null ? getProvider() : macProvider;
    }

    public Provider getCipherProvider() {
        return cipherProvider == null ? getProvider() : cipherProvider;
    }

    public Provider getSignatureProvider() {
        return signatureProvider == null ? getProvider() : signatureProvider;
    }
}
