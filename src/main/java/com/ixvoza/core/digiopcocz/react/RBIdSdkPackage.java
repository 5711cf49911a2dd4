/*
 * Supplies the two native modules of this package to a React Native host by name and describes
 * them for the module registry. `getModule` builds a fresh module bound to the given context on
 * each request. The info provider builds a new map each time it is asked.
 */
package com.ixvoza.core.digiopcocz.react;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.ixvoza.core.digiopcocz.react.customClient.VFPreNetworkModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers RBIdSdk under "IDSdk" and VFPreNetworkModule under "VFPreNetworkModule". Any other
 * name gets null.
 */
public class RBIdSdkPackage extends TurboReactPackage {
  /**
   * The same constants feed both `getModule` and the module info, which keeps the registered names
   * and the served names in step.
   */
  private static final String ID_SDK = "IDSdk", VFPRE_NETWORK = "VFPreNetworkModule";

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // A null name throws `NullPointerException` here, because `equals` is called on it.
    if (name.equals(ID_SDK)) {
      return new RBIdSdk(reactContext);
    } else if (name.equals(VFPRE_NETWORK)) {
      return new VFPreNetworkModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      Map<String, ReactModuleInfo> map = new HashMap<>();
      // Each entry maps the JS-facing name to the implementing class name, with every flag off.
      map.put(ID_SDK, new ReactModuleInfo(ID_SDK, RBIdSdk.class.getName(), false, false, false, false, false));
      map.put(VFPRE_NETWORK, new ReactModuleInfo(VFPRE_NETWORK, VFPreNetworkModule.class.getName(), false, false, false, false, false));
      return map;
    };
  }
}
