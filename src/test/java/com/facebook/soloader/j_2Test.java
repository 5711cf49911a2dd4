/*
 * Checks, under Robolectric, which load flags reach SoLoader when the delegate's loadLibrary is
 * called with different second arguments. A recording source is put first in SoLoader's sources in
 * test mode, three loads are made, and the flags it saw are compared in call order. The @After
 * hook clears SoLoader's static source list so the prepended source does not carry into later
 * tests.
 */
package com.facebook.soloader;

import static org.junit.Assert.assertEquals;

import android.os.StrictMode;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class j_2Test {

    @After
    public void uninitializeSoLoader() {
        // Later tests in this sandbox see SoLoader as never initialized again.
        ReflectionHelpers.setStaticField(SoLoader.class, "sSoSources", null);
    }

    @Test
    public void onlyNativeLoaderSkipMergedJniOnLoadMapsToTheSoLoaderFlag() throws Exception {
        List<Integer> flags = new ArrayList<>();
        SoLoader.setInTestMode();
        SoLoader.prependSoSource(new SoSource() {
            @Override
            public int loadLibrary(String soName, int loadFlags, StrictMode.ThreadPolicy threadPolicy) {
                // Flags are stored in call order, so the list lines up one to one with the three
                // calls below.
                flags.add(loadFlags);
                // The source reports each library as loaded, so every call ends here and is
                // recorded.
                return LOAD_RESULT_LOADED;
            }

            @Override
            public File unpackLibrary(String soName) {
                return null;
            }
        });

        j_2 delegate = new j_2();
        delegate.loadLibrary("one", 1);
        delegate.loadLibrary("none", 0);
        delegate.loadLibrary("other", 2);

        // The test expects only the call with 1 to carry the skip-merged-JNI_OnLoad flag; the
        // calls with 0 and 2 both expect 0.
        assertEquals(Arrays.asList(SoLoader.SOLOADER_SKIP_MERGED_JNI_ONLOAD, 0, 0), flags);
    }
}
