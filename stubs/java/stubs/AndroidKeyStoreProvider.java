// Stand-in for the device keystore: a JCA provider registered as "AndroidKeyStore" (KeyStore, KeyGenerator
// AES and KeyPairGenerator RSA taking KeyGenParameterSpec / KeyPairGeneratorSpec). Keys are plain JDK keys
// kept in memory for the whole process; user-authentication flags are ignored. Call install() before the
// code first touches the keystore.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /** Robolectric loads this class once per sandbox: the keys live in the JVM's system properties. */
    private static final String KEYS = "stubs.AndroidKeyStore.keys";

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Alias → SecretKey or KeyPair. */
    @SuppressWarnings("unchecked")
    static synchronized Map<String, Object> stored() {
        Object keys = System.getProperties().get(KEYS);
        if (keys == null) {
            keys = new ConcurrentHashMap<String, Object>();
            System.getProperties().put(KEYS, keys);
        }
        return (Map<String, Object>) keys;
    }

    /** The spec classes are android's, loaded per sandbox: read them reflectively. */
    static Object specValue(AlgorithmParameterSpec spec, String getter) {
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a keystore spec: " + spec, e);
        }
    }

    /** What the keystore hands out as an RSA key's certificate: it only carries the public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * A real certificate's verify checks its signature and throws on a mismatch; here verify
         * accepts any key.
         */
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "KeyCertificate[" + key.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = stored().get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = stored().get(alias);
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object entry = stored().get(alias);
            if (entry instanceof KeyPair) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) engineGetKey(alias, null), engineGetCertificateChain(alias));
            }
            return entry == null ? null : new KeyStore.SecretKeyEntry((SecretKey) entry);
        }

        /**
         * The date is the moment of the call, whereas the Android keystore gives the date the
         * entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return stored().containsKey(alias) ? new Date() : null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (key instanceof PrivateKey) stored().put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
            else stored().put(alias, key);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys");
        }

        /**
         * The Android keystore accepts certificate entries; this stub throws.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificate entries");
        }

        @Override public void engineDeleteEntry(String alias) { stored().remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(stored().keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return stored().containsKey(alias); }
        @Override public int engineSize() { return stored().size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return stored().containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 128;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias and key size are read from the spec. Purposes, block modes and
            // paddings are not enforced, unlike the Android keystore, which limits each key to
            // them.
            alias = (String) specValue(params, "getKeystoreAlias");
            int size = (Integer) specValue(params, "getKeySize");
            bits = size > 0 ? size : 128;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose getEncoded returns its bytes, whereas Android
            // keystore keys do not export their material.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            stored().put(alias, key);
            return key;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int bits = 2048;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = (String) specValue(params, "getKeystoreAlias");
            int size = (Integer) specValue(params, "getKeySize");
            bits = size > 0 ? size : 2048;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(bits);
                KeyPair pair = generator.generateKeyPair();
                stored().put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
