/*
 * Gson request body carrying one challenge string under the snake_case JSON key
 * biometric_key_challenge; the field stays null until setBiometricKeyChallenge is called.
 */
package com.ixvoza.idsdk.id.network.reqbody;

import com.google.gson.annotations.SerializedName;

public final class BiometricSymmetricKeyReqBody {
    @SerializedName("biometric_key_challenge")
    private String biometricKeyChallenge;

    public final String getBiometricKeyChallenge() {
        return this.biometricKeyChallenge;
    }

    public final void setBiometricKeyChallenge(final String biometricKeyChallenge) {
        this.biometricKeyChallenge = biometricKeyChallenge;
    }
}
