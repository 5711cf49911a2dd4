/*
 * Three string constants, read directly or through getters on INSTANCE; direct reads are inlined
 * into callers at compile time, while getter calls return whatever this class currently holds.
 */
package com.ixvoza.idsdk.id.constants;

public final class Keys {
    public static final Keys INSTANCE = new Keys();
    public static final String CLIENT_SETUP = "client_setup";
    public static final String DEFAULT_SYMMETRIC = "default_symmetric";
    public static final String BIOMETRIC_AUTH_SYMMETRIC = "fingerprint_auth_symmetric";

    private Keys() {
    }

    public final String getBIOMETRIC_AUTH_SYMMETRIC() {
        return BIOMETRIC_AUTH_SYMMETRIC;
    }

    public final String getCLIENT_SETUP() {
        return CLIENT_SETUP;
    }

    public final String getDEFAULT_SYMMETRIC() {
        return DEFAULT_SYMMETRIC;
    }
}
