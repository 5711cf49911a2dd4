/*
 * Supplies native libraries from a zip file to SoLoader's unpacking code. Entries whose names
 * match a regex are grouped by library name, and for each name only the entry with the lowest ABI
 * score is kept. The inner unpacker c_2 opens the zip and builds that sorted, filtered list once
 * in f(). It reports the list as the manifest and streams each entry through an iterator; close()
 * releases the zip.
 */
package com.facebook.soloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the native libraries whose zip entry names match a pattern.
 */
public class f_2 extends UnpackingSoSource {

  /**
   * The zip file the libraries are read from; each c_2 opens it anew.
   */
  protected final File g;
  /**
   * Regex matched against each full entry name; group 1 must capture the ABI and group 2 the
   * library name.
   */
  protected final String h;

  public f_2(Context context, String name, File file, String regex) {
    super(context, name);
    this.g = file;
    this.h = regex;
  }

  protected UnpackingSoSource.Unpacker makeUnpacker() {
    throw new AbstractMethodError();
  }

  private static final class ZipDso extends UnpackingSoSource.Dso implements Comparable {

    final ZipEntry entry;
    final int abiIndex;

    ZipDso(String name, ZipEntry entry, int abiIndex) {
      super(name, ZipDso.pseudoHash(entry));
      this.entry = entry;
      this.abiIndex = abiIndex;
    }

    /**
     * Built from zip metadata rather than the file's bytes, so it changes whenever the entry's
     * name, size, compressed size or CRC changes. Unknown values format as -1.
     */
    private static String pseudoHash(ZipEntry entry) {
      return String.format("pseudo-zip-hash-1-%s-%s-%s-%s",
          entry.getName(),
          entry.getSize(),
          entry.getCompressedSize(),
          entry.getCrc());
    }

    @Override
    public int compareTo(Object o) {
      // Orders by library name only, so the manifest order does not depend on the order of entries
      // in the zip.
      return name.compareTo(((f_2.ZipDso) o).name);
    }
  }

  /**
   * Lists and opens the matching library entries of the zip file.
   */
  protected class c_2 extends UnpackingSoSource.Unpacker {

    private final ZipFile zipFile;
    private final UnpackingSoSource soSource;
    private f_2.ZipDso[] dsos;

    c_2(UnpackingSoSource delegate) throws IOException {
      // Opening the zip here means a missing or unreadable file makes construction fail with
      // IOException.
      zipFile = new ZipFile(f_2.this.g);
      this.soSource = delegate;
    }

    final f_2.ZipDso[] f() {
      // The array is built once and cached; later calls, including every hasNext and next, reuse
      // it.
      if (dsos == null) {
        Set<String> supportedAbis = new LinkedHashSet<String>();
        Map<String, f_2.ZipDso> ziplibEntries = new HashMap<String, f_2.ZipDso>();

        Pattern pattern = Pattern.compile(f_2.this.h);
        Matcher matcher;
        String[] supported = SysUtil.getSupportedAbis();

        int supportedIndex;
        for (Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            zipEntries.hasMoreElements();) {
          ZipEntry entry = zipEntries.nextElement();
          // matches() requires the whole entry name to fit the pattern, not just part of it.
          if ((matcher = pattern.matcher(entry.getName())).matches()) {
            String abi = matcher.group(1);
            String soName = matcher.group(2);
            // Entries with a negative score are skipped entirely.
            supportedIndex = SysUtil.findAbiScore(supported, abi);
            if (supportedIndex >= 0) {
              // Keep the entry with the lowest ABI index for each library name
              supportedAbis.add(abi);
              f_2.ZipDso candidate = ziplibEntries.get(soName);
              // For example, if one libfoo.so entry scores 1 and another scores 0, the score-0
              // entry is kept whichever comes first; on equal scores the first one seen stays.
              if (candidate == null || supportedIndex < candidate.abiIndex) {
                ziplibEntries.put(soName, new f_2.ZipDso(soName, entry, supportedIndex));
              }
            }
          }
        }
        // Reports every supported ABI that had at least one matching entry, in first-seen order,
        // even ABIs whose entries lost to a lower score.
        soSource.setSoSourceAbis(supportedAbis.toArray(new String[supportedAbis.size()]));

        f_2.ZipDso[] entriesArray = ziplibEntries
            .values()
            .toArray(new f_2.ZipDso[ziplibEntries.size()]);
        Arrays.sort(entriesArray);

        // Drop the entries that g() rejects, then compact the rest
        int size = 0;
        for (int i = 0; i < entriesArray.length; i++) {
          f_2.ZipDso libData = entriesArray[i];
          if (g(libData.entry, libData.name)) {
            size++;
          } else {
            entriesArray[i] = null;
          }
        }

        // The survivors are copied in order, so the result stays sorted by name with no null gaps.
        f_2.ZipDso[] result = new f_2.ZipDso[size];
        int j = 0;
        for (int i = 0; i < entriesArray.length; i++) {
          if (entriesArray[i] != null) {
            result[j] = entriesArray[i];
            j++;
          }
        }

        dsos = result;
      }
      return dsos;
    }

    @Override
    protected final UnpackingSoSource.DsoManifest getDsoManifest() throws IOException {
      // The manifest wraps the same cached array the iterator walks, so both see the same
      // libraries in the same order.
      return new UnpackingSoSource.DsoManifest(f());
    }

    @Override
    protected final UnpackingSoSource.InputDsoIterator openDsoIterator() throws IOException {
      return new ZipDsoIterator();
    }

    @Override
    public void close() throws IOException {
      // Closing the zip also closes any entry streams from next() that are still open.
      zipFile.close();
    }

    // Must be overridden by subclasses.
    protected boolean g(ZipEntry ze, String libName) {
      throw null;
    }

    private final class ZipDsoIterator extends UnpackingSoSource.InputDsoIterator {

      private int index;

      @Override
      public boolean hasNext() {
        // Makes sure dsos is built before its length is read, even if the manifest was never
        // requested.
        f_2.c_2.this.f();
        return index < f_2.c_2.this.dsos.length;
      }

      @Override
      public UnpackingSoSource.InputDso next() throws IOException {
        f_2.c_2.this.f();
        // The caller must check hasNext() first. Past the end this throws
        // ArrayIndexOutOfBoundsException.
        f_2.ZipDso lib = f_2.c_2.this.dsos[index++];
        // The stream is closed here only if wrapping it fails; otherwise it leaves this method
        // inside the InputDso.
        InputStream is = f_2.c_2.this.zipFile.getInputStream(lib.entry);
        try {
          return new UnpackingSoSource.InputDso(lib, is);
        } catch (Throwable t) {
          if (is != null) {
            is.close();
          }
          throw t;
        }
      }
    }
  }
}
