/*
 * Plugs SoLoader in as the NativeLoader delegate, passing library loads, path lookups and the
 * SoSource version straight through.
 */
package com.facebook.soloader;

import com.facebook.soloader.nativeloader.NativeLoaderDelegate;

import java.io.IOException;

public class j_2 implements NativeLoaderDelegate {

  @Override
  public boolean loadLibrary(String libName, int loadFlags) {
    int soLoaderFlags = 0;
    // Only SKIP_MERGED_JNI_ONLOAD maps to a SoLoader flag. All other bits are dropped.
    if ((loadFlags & SKIP_MERGED_JNI_ONLOAD) != 0) {
      soLoaderFlags |= SoLoader.SOLOADER_SKIP_MERGED_JNI_ONLOAD;
    }
    // For example, loadFlags with only other bits set reach SoLoader as 0.
    return SoLoader.loadLibrary(libName, soLoaderFlags);
  }

  @Override
  public String getLibraryPath(String libName) throws IOException {
    // Any IOException from the lookup goes straight to the caller.
    return SoLoader.getLibraryPath(libName);
  }

  @Override
  public int getSoSourcesVersion() {
    return SoLoader.getSoSourcesVersion();
  }
}
