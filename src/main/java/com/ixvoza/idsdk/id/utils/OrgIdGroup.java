/*
 * Non-instantiable holder for one group organization id; the private constructor leaves INSTANCE
 * as the only instance.
 */
package com.ixvoza.idsdk.id.utils;

public final class OrgIdGroup {
    public static final OrgIdGroup INSTANCE = new OrgIdGroup();
    /**
     * %40 is the percent-encoding of @, so this value is already URL-encoded, unlike the literal @
     * in the OrgIdMarket ids.
     */
    public static final String ORG_ID = "ADOBE_ORG_ID_GROUP%40AdobeOrg";

    private OrgIdGroup() {
    }
}
