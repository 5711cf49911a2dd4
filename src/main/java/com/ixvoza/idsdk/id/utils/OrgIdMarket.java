/*
 * Non-instantiable holder of one organization id string per market, with INSTANCE as its only
 * instance.
 */
package com.ixvoza.idsdk.id.utils;

public final class OrgIdMarket {
    /**
     * Each market id keeps a literal @, unlike OrgIdGroup.ORG_ID, so these are not in URL-encoded
     * form and would need percent-encoding if placed in a URL the way the group id is.
     */
    public static final String AL = "ADOBE_ORG_ID_AL@AdobeOrg";
    public static final String CZ = "ADOBE_ORG_ID_CZ@AdobeOrg";
    public static final String GR = "ADOBE_ORG_ID_GR@AdobeOrg";
    public static final OrgIdMarket INSTANCE = new OrgIdMarket();
    public static final String IE = "ADOBE_ORG_ID_IE@AdobeOrg";
    public static final String IT = "ADOBE_ORG_ID_IT@AdobeOrg";
    public static final String PT = "ADOBE_ORG_ID_PT@AdobeOrg";

    private OrgIdMarket() {
    }
}
