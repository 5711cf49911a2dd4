/*
 * Three constants: GOLD_IDAPP is upper case while the two ACR values are lower case, so exact
 * String.equals checks never match it against either of them.
 */
package com.ixvoza.idsdk.id.constants;

public final class Loa {
    public static final Loa INSTANCE = new Loa();
    public static final String GOLD_IDAPP = "URN:VODAFONE:LOA:GOLD:IDAPP";

    public static final String ACR_GOLD = "urn:vodafone:loa:gold";
    public static final String ACR_SILVER = "urn:vodafone:loa:silver";


    private Loa() {
    }

    public final String getACR_GOLD() {
        return ACR_GOLD;
    }

    public final String getACR_SILVER() {
        return ACR_SILVER;
    }

    public final String getGOLD_IDAPP() {
        return GOLD_IDAPP;
    }
}
