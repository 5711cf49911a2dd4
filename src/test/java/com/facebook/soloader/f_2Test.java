/*
 * Builds a zip holding .so files under several ABI folders plus one file outside lib/. It fakes a
 * 64-bit device that supports arm64-v8a and then x86_64, and reads each library that the c_2
 * iterator yields, using a g override that answers false for libqux.so. The expected result has
 * one entry per library name, taken from the earliest supported ABI that holds it.
 */
package com.facebook.soloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVMRuntime;

@RunWith(RobolectricTestRunner.class)
public class f_2Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsAndOpensTheMatchingLibrariesWithTheLowestAbiIndexWinning() throws Exception {
        ShadowVMRuntime.setIs64Bit(true);
        // arm64-v8a is at index 0 and x86_64 at index 1; this order decides which copy of
        // libfoo.so wins.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "x86_64"});
        File zip = tmp.newFile("app.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            String[][] entries = {{"lib/x86_64/libfoo.so", "foo x86_64"}, {"lib/arm64-v8a/libfoo.so", "foo arm64"},
                {"lib/x86_64/libbar.so", "bar x86_64"}, {"lib/arm64-v8a/libqux.so", "qux arm64"},
                {"lib/mips/libbaz.so", "baz mips"}, {"assets/libnot.so", "not a library"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The pattern captures the folder and the file name. assets/libnot.so fails to match
        // because it does not start with lib/.
        f_2 source = new f_2(RuntimeEnvironment.getApplication(), "libs", zip, "^lib/([^/]+)/([^/]+\\.so)$");
        Map<String, String> opened = new LinkedHashMap<>();
        try (f_2.c_2 unpacker = source.new c_2(source) {
                @Override
                protected boolean g(ZipEntry ze, String libName) {
                    // Returns false only for libqux.so, which is the one library whose absence the
                    // result shows.
                    return !libName.equals("libqux.so");
                }
            };
            UnpackingSoSource.InputDsoIterator dsos = unpacker.openDsoIterator()) {
            while (dsos.hasNext()) {
                try (UnpackingSoSource.InputDso dso = dsos.next()) {
                    // The insertion-ordered map makes toString list the libraries in the order
                    // they were opened.
                    opened.put(dso.dso.name, new String(dso.content.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }

        // libfoo.so comes from arm64-v8a rather than x86_64. libbaz.so is absent because mips is
        // not a supported ABI, and libbar.so has only an x86_64 copy.
        assertEquals("{libbar.so=bar x86_64, libfoo.so=foo arm64}", opened.toString());
        assertArrayEquals(new String[] {"x86_64", "arm64-v8a"}, source.getSoSourceAbis());
    }
}
