/*
 * Builds and opens the JWE payloads of the SDK's server exchange with Nimbus JOSE. Two encrypt
 * paths share the same JSON builders. `rsaEncryptJson` returns an encrypted `JWEObject` for the
 * caller to serialize. `aesEncryptJson` returns compact text, and each `aes*Body` method only
 * chooses the keys that go into it. `authClaims` and `json` produce the payloads: `LinkedHashMap`
 * keeps keys in insertion order, and the map is written as compact JSON.
 */
package com.ixvoza.idsdk.id.network.resbody;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * The payload crypto between the SDK and the identity server. Setup travels as RSA JWEs
 * (RSA-OAEP, A256GCM) to each side's public key; everything after it as direct JWEs (dir, A256GCM)
 * under the server's symmetric key (or the biometric one). Payloads are compact JSON objects.
 */
public final class JwtHelper {
    /**
     * Kept as text and parsed into Nimbus types in `rsaEncryptJson`, so the getters and the header
     * always agree.
     */
    public static final String rsaJweAlgorithm = "RSA-OAEP";
    public static final String rsaJweMethod = "A256GCM";

    private JwtHelper() {}

    public static String getRsaJweAlgorithm() {
        return rsaJweAlgorithm;
    }

    public static String getRsaJweMethod() {
        return rsaJweMethod;
    }

    /** The setup-complete Authorization header: sdkId, nonce and issue time for the server's key. */
    public static JWEObject rsaEncrypt(RSAPublicKey key, String sdkId, int random) throws JOSEException {
        return rsaEncryptJson(key, authClaims(sdkId, random));
    }

    /**
     * Returns the encrypted object rather than a string, so the caller must call `serialize()`;
     * the direct path below serializes itself.
     */
    public static JWEObject rsaEncryptJson(RSAPublicKey key, String json) throws JOSEException {
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.parse(rsaJweAlgorithm), EncryptionMethod.parse(rsaJweMethod)),
                new Payload(json));
        jwe.encrypt(new RSAEncrypter(key));
        return jwe;
    }

    /**
     * Malformed compact text throws `ParseException`; a wrong key or a failed GCM tag check throws
     * `JOSEException`.
     */
    public static JWEObject rsaDecrypt(PrivateKey key, String jwe) throws ParseException, JOSEException {
        JWEObject object = JWEObject.parse(jwe);
        object.decrypt(new RSADecrypter(key));
        return object;
    }

    /**
     * Reads the payload as a UTF-8 string; it is meant for an object this class encrypted or
     * decrypted.
     */
    public static String getJwtMsg(JWEObject jwe) {
        return jwe.getPayload().toString();
    }

    /** The Authorization header of the calls after setup. */
    public static String aesEncrypt(SecretKey key, String sdkId, int random) throws JOSEException {
        return aesEncryptJson(key, authClaims(sdkId, random));
    }

    /**
     * Example body before encryption: `{"sdkId-auth-trx-id":"t1","code":"c1"}`, keys in argument
     * order.
     */
    public static String aesEncryptBody(SecretKey key, String authTransactionId, String code) throws JOSEException {
        return aesEncryptJson(key, json("sdkId-auth-trx-id", authTransactionId, "code", code));
    }

    public static String aesEncryptRefreshRequestBody(SecretKey key, String refreshToken, String sdkId) throws JOSEException {
        return aesEncryptJson(key, json("refresh_token", refreshToken, "sdkId", sdkId));
    }

    public static String aesEncryptTokenSharedCodeBody(SecretKey key, String accessToken, String exchangeType, String market,
            String targetClientId) throws JOSEException {
        return aesEncryptJson(key, json("access_token", accessToken, "exchange_type", exchangeType, "market", market,
                "target_client_id", targetClientId));
    }

    /**
     * Same `refreshState` body as `aesEncryptBioRefreshSymmetricKeyBody`; the two differ only in
     * the key the caller passes.
     */
    public static String aesEncryptRefreshSymmetricKeyBody(SecretKey key, String refreshState) throws JOSEException {
        return aesEncryptJson(key, json("refreshState", refreshState));
    }

    public static String aesEncryptBiometricSymKeyBody(SecretKey key, String challenge) throws JOSEException {
        return aesEncryptJson(key, json("biometric_key_challenge", challenge));
    }

    public static String aesEncryptApproveAuthBody(SecretKey key, String challenge, String authType) throws JOSEException {
        return aesEncryptJson(key, json("biometric_auth_challenge", challenge, "authType", authType));
    }

    public static String aesEncryptBioRefreshSymmetricKeyBody(SecretKey key, String refreshState) throws JOSEException {
        return aesEncryptJson(key, json("refreshState", refreshState));
    }

    /**
     * With `dir` the key itself is the content key. A256GCM needs 256 bits, so a key of any other
     * length fails with a `JOSEException`.
     */
    public static String aesEncryptJson(SecretKey key, String json) throws JOSEException {
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A256GCM), new Payload(json));
        jwe.encrypt(new DirectEncrypter(key));
        return jwe.serialize();
    }

    /**
     * `aesDecryptAuthDetails` delegates here, so both open a direct JWE the same way and return
     * its payload text.
     */
    public static String aesDecryptAuthUrl(SecretKey key, String jwe) throws ParseException, JOSEException {
        JWEObject object = JWEObject.parse(jwe);
        object.decrypt(new DirectDecrypter(key));
        return getJwtMsg(object);
    }

    public static String aesDecryptAuthDetails(SecretKey key, String jwe) throws ParseException, JOSEException {
        return aesDecryptAuthUrl(key, jwe);
    }

    /**
     * Example: `sdkId "s"`, `random 7` and a clock of 1234567 ms give
     * `{"sdkId":"s","nonce":7,"iat":1234}`; `iat` is whole seconds, truncated.
     */
    private static String authClaims(String sdkId, int random) {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sdkId", sdkId);
        claims.put("nonce", random);
        claims.put("iat", System.currentTimeMillis() / 1000);
        return JSONObjectUtils.toJSONString(claims);
    }

    /**
     * Arguments alternate key, value. An odd count makes the last key read past the end and throw
     * `ArrayIndexOutOfBoundsException`.
     */
    private static String json(String... pairs) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put(pairs[i], pairs[i + 1]);
        }
        return JSONObjectUtils.toJSONString(object);
    }
}
