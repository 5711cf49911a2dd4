/*
 * Base URLs for four environments and pin sets for three of them, read as static constants or
 * through getters on the single INSTANCE. The prod and local URLs end with a slash and the two
 * staging ones do not, so code that appends paths meets both forms; local uses plain http and has
 * no pin set.
 */
package com.ixvoza.idsdk.id.constants;

import com.ixvoza.idsdk.id.network.resbody.Certificates;

public final class Environments {
    public static final Environments INSTANCE = new Environments();
    public static final String ENV_STAGING = "https://auth-dev.example";
    public static final String ENV_STAGINGREF = "https://auth-stagingref.example";
    public static final String ENV_PROD = "https://auth-prod.example/";
    public static final String ENV_LOCAL = "http://gateway-local.example:8084/";

    /**
     * Each Certificates value pairs a host with "sha256/" pins; the last two pins are the same in
     * all three sets, so only the first differs between environments.
     */
    public static final Certificates SDK_CERTIFICATE_STAGINGREF = new Certificates("stagingref.gateway.example", new String[]{"sha256/e6njUM4qbxFp2T8RROc4b5fjWQZUEdF0QmYqJCsCjqs=", "sha256/5kJvNEMw0KjrCAu7eXY5HZdvyCS13BbA0VJG1RSP91w=", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="});

    public static final Certificates SDK_CERTIFICATE_STAGING = new Certificates("staging.gateway.example", new String[]{"sha256/+uQWA4YUI8bS2fIcNOjS8zSuKLCCw4p8K2eFa+Nw8q0=", "sha256/5kJvNEMw0KjrCAu7eXY5HZdvyCS13BbA0VJG1RSP91w=", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="});

    public static final Certificates SDK_CERTIFICATE_PROD = new Certificates("prod.gateway.example", new String[]{"sha256/un+I7ClL1M/E029pjGzoOOUMfxT+JA4Z1Y9KLogrEkA=", "sha256/5kJvNEMw0KjrCAu7eXY5HZdvyCS13BbA0VJG1RSP91w=", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="});

    private Environments() {
    }

    public final String getENV_LOCAL() {
        return ENV_LOCAL;
    }

    public final String getENV_PROD() {
        return ENV_PROD;
    }

    public final String getENV_STAGING() {
        return ENV_STAGING;
    }

    public final String getENV_STAGINGREF() {
        return ENV_STAGINGREF;
    }

    public final Certificates getSDK_CERTIFICATE_PROD() {
        return SDK_CERTIFICATE_PROD;
    }

    public final Certificates getSDK_CERTIFICATE_STAGING() {
        return SDK_CERTIFICATE_STAGING;
    }

    public final Certificates getSDK_CERTIFICATE_STAGINGREF() {
        return SDK_CERTIFICATE_STAGINGREF;
    }
}
