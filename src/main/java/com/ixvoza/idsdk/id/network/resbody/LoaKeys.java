/*
 * Gson model of one entry in the loaKeys list of BiometricSymmetricKeyResponse, tagged by loaName.
 * Its fields carry the JSON Web Key parameter names: kty, kid, alg and use at the top level, n and
 * e for an RSA modulus and exponent, and a nested jwk object whose k holds a symmetric key value.
 * Nothing here checks that these fields fit together, so which ones are filled depends entirely on
 * the server response.
 */
package com.ixvoza.idsdk.id.network.resbody;

import com.google.gson.annotations.SerializedName;

public final class LoaKeys {

    @SerializedName("alg")
    private String alg;

    @SerializedName("e")
    private String e;

    /**
     * kid and kty appear both here and inside Jwk; the two pairs are read separately and nothing
     * requires them to match.
     */
    @SerializedName("jwk")
    private Jwk jwk;

    @SerializedName("kid")
    private String kid;

    @SerializedName("kty")
    private String kty;

    /**
     * The only field not named after a key parameter; it labels which entry of the list this is.
     */
    @SerializedName("loaName")
    private String loaName;

    @SerializedName("n")
    private String n;

    @SerializedName("use")
    private String use;

    public final String getAlg() {
        return this.alg;
    }

    public final String getE() {
        return this.e;
    }

    public final Jwk getJwk() {
        return this.jwk;
    }

    public final String getKid() {
        return this.kid;
    }

    public final String getKty() {
        return this.kty;
    }

    public final String getLoaName() {
        return this.loaName;
    }

    public final String getN() {
        return this.n;
    }

    public final String getUse() {
        return this.use;
    }

    public final void setAlg(String alg) {
        this.alg = alg;
    }

    public final void setE(String e) {
        this.e = e;
    }

    public final void setJwk(Jwk jwk) {
        this.jwk = jwk;
    }

    public final void setKid(String kid) {
        this.kid = kid;
    }

    public final void setKty(String kty) {
        this.kty = kty;
    }

    public final void setLoaName(String loaName) {
        this.loaName = loaName;
    }

    public final void setN(String n) {
        this.n = n;
    }

    public final void setUse(String use) {
        this.use = use;
    }

    /**
     * Declared as an inner, non-static class, so code creating one by hand needs an existing
     * LoaKeys, as in loaKeys.new Jwk().
     */
    public final class Jwk {

        @SerializedName("k")
        private String k;

        @SerializedName("kid")
        private String kid;

        @SerializedName("kty")
        private String kty;

        public final String getK() {
            return this.k;
        }

        public final String getKid() {
            return this.kid;
        }

        public final String getKty() {
            return this.kty;
        }

        public final void setK(String k) {
            this.k = k;
        }

        public final void setKid(String kid) {
            this.kid = kid;
        }

        public final void setKty(String kty) {
            this.kty = kty;
        }
    }
}
