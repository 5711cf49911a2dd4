package com.facebook.soloader;

import com.facebook.soloader.nativeloader.NativeLoaderDelegate;

import java.io.IOException;

public class j_2 implements NativeLoaderDelegate {

  @Override
  public boolean loadLibrary(String libName, int loadFlags) {
    int soLoaderFlags = 0;
    // Only bit 1 maps to flag 16. All other bits are dropped.
    if ((loadFlags & 1) != 0) {
      soLoaderFlags |= 16;
    }
    return SoLoader.loadLibrary(libName, soLoaderFlags);
  }

  @Override
  public String getLibraryPath(String libName) throws IOException {
    return SoLoader.getLibraryPath(libName);
  }

  @Override
  public int getSoSourcesVersion() {
    return SoLoader.getSoSourcesVersion();
  }
}
