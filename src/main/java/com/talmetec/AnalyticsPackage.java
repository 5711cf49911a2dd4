/*
 * Registers AnalyticsModule with React Native's TurboReactPackage loader.
 * getReactModuleInfoProvider describes the module by name, and getModule builds the module when
 * React asks for that name.
 */
package com.talmetec;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsPackage extends TurboReactPackage {

    private static Map<String, ReactModuleInfo> createModuleInfos() {
        Map<String, ReactModuleInfo> infos = new HashMap<>();
        // The five flags are, in order, canOverrideExistingModule, needsEagerInit, hasConstants,
        // isCxxModule and isTurboModule. The module is therefore created lazily, reports constants
        // and is not a TurboModule.
        infos.put(AnalyticsModule.NAME, new ReactModuleInfo(
                AnalyticsModule.NAME,
                AnalyticsModule.NAME,
                false,
                false,
                true,
                false,
                false));
        return infos;
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        if (name.equals(AnalyticsModule.NAME)) {
            return new AnalyticsModule(reactContext);
        } else {
            // Returning null tells React this package has no module of that name.
            return null;
        }
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() { return () -> createModuleInfos(); }
}
