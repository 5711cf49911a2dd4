/*
 * String codes for three flows, held as compile-time constants; the private constructor leaves
 * INSTANCE as the only object.
 */
package com.ixvoza.idsdk.id.authorize;

public final class FlowType {
    public static final FlowType INSTANCE = new FlowType();
    public static final String REGISTRATION = "register";
    public static final String RESET_PASSWORD = "resetpsw";
    public static final String REGISTER_SKIP_2FA = "register_skip_2fa";

    private FlowType() {
    }
}
