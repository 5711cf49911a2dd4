package com.ixvoza.idsdk;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view that keeps the last value the code set for web contents debugging (null: never set). */
@Implements(WebView.class)
public class DebugFlagShadowWebView extends ShadowWebView {
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
