/*
 * Tests the crypto helpers that payloads and stored values go through. RSA public keys are rebuilt
 * from their base64 modulus and exponent and used for JWE-wrapped setup claims. AES keys are used
 * both for JWE auth bodies and for encrypting stored strings. Each round trip is checked under its
 * own key and then refused or garbled under another key.
 */
package com.ixvoza.idsdk.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvoza.idsdk.id.exceptions.AesException;
import com.ixvoza.idsdk.id.network.resbody.JwtHelper;
import com.ixvoza.idsdk.id.storage.Aes;
import com.ixvoza.idsdk.id.storage.Rsa;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.SecretKey;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payload and storage crypto setup and every later call rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayloadCryptoTest {
    /**
     * Draws 32 random bytes, making a 256-bit key, and passes them to Aes.create as base64url
     * text, which is the form Aes.create takes.
     */
    private static SecretKey newKey() throws AesException {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        return Aes.create(Base64URL.encode(k).toString());
    }

    @Test
    public void jwePayloadsRoundTripUnderTheirKeysOnly() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = Rsa.create(Rsa.getBase64Modulus((RSAPublicKey) pair.getPublic()),
                Rsa.getBase64Exponent((RSAPublicKey) pair.getPublic()));
        // Equality with the generated key shows that the modulus and exponent survive their base64
        // encoding.
        assertEquals(pair.getPublic(), publicKey);
        // The claims are encrypted under the public key and decrypted with the private key; the
        // sdkId and nonce values must come back unchanged.
        String setup = JwtHelper.rsaEncrypt(publicKey, "sdk-1", 42).serialize();
        JSONObject claims = new JSONObject(JwtHelper.getJwtMsg(JwtHelper.rsaDecrypt(pair.getPrivate(), setup)));
        assertEquals("sdk-1", claims.getString("sdkId"));
        assertEquals(42, claims.getInt("nonce"));

        SecretKey key = newKey();
        String body = JwtHelper.aesEncryptBody(key, "trx-1", "a/b=c");
        // no escapes: Utility.replaceJSONStrings strips backslashes from the payloads it reads
        assertEquals("{\"sdkId-auth-trx-id\":\"trx-1\",\"code\":\"a/b=c\"}", JwtHelper.aesDecryptAuthUrl(key, body));
        SecretKey other = newKey();
        // A different key makes decryption throw JOSEException instead of returning other text.
        assertThrows(JOSEException.class, () -> JwtHelper.aesDecryptAuthUrl(other, body));
    }

    @Test
    public void storedValuesTakeAFreshIvAndDecryptUnderTheirKey() throws Exception {
        SecretKey key = newKey();
        String first = Aes.encrypt("server-key", key);
        String second = Aes.encrypt("server-key", key);
        // Two encryptions of the same text under one key must differ.
        assertNotEquals(first, second);
        assertEquals("server-key", Aes.decrypt(first, key));
        // The cipher built by getDecryptCipher from the ciphertext and the key decrypts just as
        // the key alone does.
        assertEquals("server-key", Aes.decrypt(second, Aes.getDecryptCipher(second, key)));
        // A wrong key is accepted either way: it may yield text other than the plaintext, or throw
        // an AesException that carries a cause.
        try {
            assertNotEquals("server-key", Aes.decrypt(first, newKey()));
        } catch (AesException expected) {
            assertTrue(expected.getCause() != null);
        }
    }
}
