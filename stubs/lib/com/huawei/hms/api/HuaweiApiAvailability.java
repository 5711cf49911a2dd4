// Stand-in for Huawei Mobile Services' HuaweiApiAvailability (HMS Core SDK, not served by Maven Central):
// only the members the ID SDK calls. A machine without HMS Core reports it as missing (non-zero).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    /** The code HMS answers when HMS Core is not installed. */
    public static final int SERVICE_MISSING = 1;
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
