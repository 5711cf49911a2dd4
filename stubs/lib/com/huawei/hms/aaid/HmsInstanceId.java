// Stand-in for Huawei Mobile Services' HmsInstanceId (HMS push kit, not served by Maven Central): only the
// members the ID SDK calls. getToken hands out one push token per app id and scope, kept for the process.
package com.huawei.hms.aaid;

import android.content.Context;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HmsInstanceId {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws Exception {
        if (appId == null || scope == null) throw new IllegalArgumentException("appId and scope are required");
        return TOKENS.computeIfAbsent(context.getPackageName() + "/" + appId + "/" + scope,
                k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
