package com.facebook.soloader;

public class j_2 implements v9.b_2 {

  @Override
  public boolean a(String libName, int loadFlags) {
    int soLoaderFlags = 0;
    // Only bit 1 maps to flag 16. All other bits are dropped.
    if ((loadFlags & 1) != 0) {
      soLoaderFlags |= 16;
    }
    return SoLoader.k(libName, soLoaderFlags);
  }
}
