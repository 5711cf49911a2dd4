/*
 * Registers CrashReportModule with React Native. getModule builds the module only for the name
 * RNSecLibCrashReport and returns null for any other name, and the info provider describes that
 * one module.
 */
package com.dormeria;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class CrashReportPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(CrashReportModule.NAME)) {
      return new CrashReportModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      // After the two names, the flags are in order override-existing, eager init, has constants,
      // C++ module and TurboModule; only has constants is true, so the module is created on first
      // use.
      Map<String, ReactModuleInfo> map = new HashMap<>();
      // The module info is keyed by the same name that getModule() answers to.
      map.put(
        CrashReportModule.NAME,
        new ReactModuleInfo(
          CrashReportModule.NAME,
          CrashReportModule.NAME,
          false,
          false,
          true,
          false,
          false
        ));
      return map;
    };
  }
}
