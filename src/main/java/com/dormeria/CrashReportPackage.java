package com.dormeria;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.w_2;

import java.util.HashMap;
import java.util.Map;

public class CrashReportPackage extends w_2 {
  @Override
  public NativeModule e(String name, ReactApplicationContext reactContext) {
    // Only RNSecLibCrashReport creates a module. Any other name gets null.
    if (name.equals(CrashReportModule.NAME)) {
      return new CrashReportModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public a9.a_2 g() {
    return () -> {
      Map<String, ReactModuleInfo> map = new HashMap<>();
      // The module info is keyed by the same name that e() answers to.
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
