/*
 * Tests FileCache through its public methods against a fresh JUnit temporary folder: storing a
 * stream under an identifier and file name, lookup by identifier, refusing names that leave the
 * folder, progress callbacks, trimming to a maximum count, deletion, clearing and the main entry
 * point. Each test builds its own cache over the injected folder, and the assertions check both
 * the files on disk and what the lookup methods report.
 */
package com.solvato.musicsharing.filecache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCacheTest {

  /**
   * JUnit creates a new empty directory for each test and removes it afterwards, so no test sees
   * another's files.
   */
  @TempDir
  File cacheDir;

  private static InputStream stream(byte[] bytes) {
    return new ByteArrayInputStream(bytes);
  }

  @Test
  void putAndLookUp() throws Throwable {
    // A cache over a folder that does not exist yet reports zero entries.
    assertEquals(0, new FileCache(new File(cacheDir, "not-yet")).getCount());
    FileCache cache = new FileCache(cacheDir);
    byte[] bytes = {1, 2, 3};
    assertTrue(cache.putFile(stream(bytes), 3, "id-1", "song1.mp3", "Song"));

    File stored = new File(cacheDir, "song1.mp3");
    assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
    assertTrue(cache.hasFile("id-1"));
    assertEquals(stored.getAbsolutePath(), cache.getFilePath("id-1"));
    assertEquals(stored, cache.getFile("id-1"));

    // With a null file name the bytes are stored under the identifier itself; hasFile still
    // reports the identifier, yet getFile returns null for it.
    cache.putFile(stream(bytes), 3, "id-2", null, "Song");
    assertTrue(new File(cacheDir, "id-2").exists());
    assertTrue(cache.hasFile("id-2"));
    assertNull(cache.getFile("id-2"));

    assertFalse(cache.hasFile("unknown"));
    assertNull(cache.getFilePath("unknown"));
    assertNull(cache.getFile("unknown"));
  }

  @Test
  void rejectsNamesOutsideTheCache() throws Throwable {
    FileCache cache = new FileCache(cacheDir);
    // "../x.mp3" resolves outside cacheDir, so putFile throws IOException and leaves no entry for
    // id-1.
    assertThrows(IOException.class, () -> cache.putFile(stream(new byte[] {1}), 1, "id-1", "../x.mp3", "X"));
    assertNull(cache.getFile("id-1"));

    // Temporary files go into a "temp" subfolder; canonical forms are compared so that links in
    // the temporary directory path do not break equality.
    assertEquals(new File(cacheDir, "temp").getCanonicalFile(), cache.getTempFile("part").getParentFile().getCanonicalFile());
    // A name that climbs two levels out of that subfolder is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> cache.getTempFile("../../x"));
  }

  @Test
  void reportsProgress() throws Throwable {
    FileCache cache = new FileCache(cacheDir);
    List<String> events = new ArrayList<String>();
    // Records each callback by name, in order, so the whole sequence can be checked as one string.
    FileReceiver_AC receiver = new FileReceiver_AC() {
      public void started(File file, String niceName, long offset) {
        events.add("started");
      }

      public void inProgress(File file, String niceName, long byteRead, long fullfilesize, double percent) {
        // The percent is cut to an int, so 50.0 prints as 50.
        events.add("inProgress " + (int) percent);
      }

      public void completed(File file, String niceName) {
        events.add("completed");
      }

      public void aborted(File file, String niceName, Exception e) {
        events.add("aborted");
      }
    };

    // Two reads of 16 KiB each: 50 percent, then 100.
    cache.putFile(stream(new byte[32 * 1024]), 32 * 1024, "id-1", "song1.mp3", "Song", receiver);
    assertEquals("[started, inProgress 50, inProgress 100, completed]", events.toString());

    events.clear();
    // 100 bytes arrive, then the stream fails: the partial file must not stay as cached.
    InputStream failing = new InputStream() {
      int left = 100;

      public int read() throws IOException {
        if (left-- > 0) {
          return 1;
        }
        throw new IOException("read failed");
      }
    };
    // A stream that fails partway makes putFile return false instead of throwing.
    assertFalse(cache.putFile(failing, 1000, "id-2", "song2.mp3", "Song", receiver));
    assertEquals("[started, inProgress 10, aborted]", events.toString());
    assertFalse(cache.hasFile("id-2"));
    assertFalse(new File(cacheDir, "song2.mp3").exists());
  }

  @Test
  void keepsTheNewestEntries() throws Throwable {
    FileCache cache = new FileCache(cacheDir);
    // Only three entries may stay in the cache.
    cache.setMaximumCacheSize(3);
    for (int i = 1; i <= 5; i++) {
      cache.putFile(stream(new byte[] {(byte) i}), 1, "id-" + i, "song" + i + ".mp3", "Song");
      // Modification times are set 10 seconds apart, so song1 is the oldest and song5 the newest
      // whatever the file system's clock resolution; of five puts, the three newest survive.
      new File(cacheDir, "song" + i + ".mp3").setLastModified(1000000000000L + i * 10000L);
    }

    // File.list gives no order, so the names are sorted before comparing.
    String[] names = cacheDir.list();
    Arrays.sort(names);
    assertEquals("[song3.mp3, song4.mp3, song5.mp3]", Arrays.toString(names));
    assertNull(cache.getFile("id-1"));
    assertNull(cache.getFile("id-2"));
    assertEquals(new File(cacheDir, "song5.mp3"), cache.getFile("id-5"));
  }

  @Test
  void deleteDropsTheFileAndItsIdentifier() throws Throwable {
    FileCache cache = new FileCache(cacheDir);
    cache.putFile(stream(new byte[] {1}), 1, "id-1", "song1.mp3", "Song");
    cache.putFile(stream(new byte[] {2}), 1, "id-2", "song2.mp3", "Song");
    cache.delete("id-1");
    assertFalse(new File(cacheDir, "song1.mp3").exists());
    assertNull(cache.getFile("id-1"));
    assertEquals(new File(cacheDir, "song2.mp3"), cache.getFile("id-2"));

    // Deleting an entry that was stored under its identifier also removes the file named after
    // that identifier.
    cache.putFile(stream(new byte[] {3}), 1, "id-3", null, "Song");
    cache.delete("id-3");
    assertFalse(new File(cacheDir, "id-3").exists());
  }

  @Test
  void mainFillsAndClearsTheCacheFolder(@TempDir File srcDir) throws Throwable {
    for (int i = 1; i <= 3; i++) {
      Files.write(new File(srcDir, "song" + i + ".mp3").toPath(), new byte[] {(byte) i});
    }
    // main prints to System.out; the output is captured and the original stream restored in
    // finally, so later tests print normally even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // The arguments are the cache folder, then the source folder; afterwards the cache folder
      // must be empty and the three source files untouched.
      FileCache.main(new String[] {cacheDir.getPath(), srcDir.getPath()});
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("finished..."));
    assertEquals(0, cacheDir.list().length);
    assertEquals(3, srcDir.list().length);
  }

  @Test
  void clearEmptiesTheCache() throws Throwable {
    FileCache cache = new FileCache(cacheDir);
    cache.putFile(stream(new byte[] {1}), 1, "id-1", "song1.mp3", "Song");
    // After clear the folder holds nothing, not even a temp subfolder, and the identifier is
    // forgotten.
    cache.clear();
    assertEquals(0, cacheDir.list().length);
    assertNull(cache.getFile("id-1"));
  }
}
