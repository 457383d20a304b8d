/*
 * Stores streamed files in a cache directory, maps identifiers to stored file names, and trims the
 * folder to the newest maximumCacheSize entries by modification time. putFile picks the name
 * (fileName if given, else the identifier), rejects names that resolve outside cacheDir, records
 * the mapping, then either copies the stream in 16 KiB chunks while reporting to an optional
 * FileReceiver_AC or touches the existing file, and finally calls assureCacheSize. Lookups
 * translate an identifier through the mapping first and fall back to using the argument as the
 * file name. Touching a file in putFile or getFilePath moves it forward in the eviction order.
 */
package com.solvato.musicsharing.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCache {

  private static final String TEMP_CACHE = "temp";
  private File cacheDir = null;
  /**
   * Number of newest entries assureCacheSize keeps; it counts every direct entry of cacheDir,
   * folders included.
   */
  private int maximumCacheSize = 10;

  /* identifier => file name */
  private HashMap<String, String> identifierToFileNames = new HashMap<String, String>();
  private Logger logger = Logger.getLogger(FileCache.class.getName());

  /**
   * cacheDir is set even if setCacheDirectory returns false.
   */
  public FileCache(File cacheDir) {
    setCacheDirectory(cacheDir);
  }

  public int getMaximumCacheSize() {
    return maximumCacheSize;
  }

  public void setMaximumCacheSize(int maximumCacheSize) {
    this.maximumCacheSize = maximumCacheSize;
  }

  public String getCacheLocation() {
    return cacheDir.getAbsolutePath();
  }

  /**
   * The temp folder is created on demand; a name such as "../x" canonicalises outside it and is
   * rejected with IllegalArgumentException.
   */
  public File getTempFile(String filename) {
    File tempDir = new File(cacheDir, TEMP_CACHE);
    if (!tempDir.exists()) {
      tempDir.mkdirs();
    }
    File tempFile = new File(tempDir, filename);
    if (!isWithinDirectory(tempDir, tempFile)) {
      throw new IllegalArgumentException("Invalid file name: " + filename);
    }
    return tempFile;
  }

  private static boolean isWithinDirectory(File directory, File file) {
    try {
      String basePath = directory.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // The trailing separator stops a sibling such as "cache2/a" from matching base "cache", and
      // makes the directory itself not count as inside; a failed canonicalisation counts as
      // outside.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  public void clear() {
    // Creating a missing folder first makes listFiles return an array rather than null.
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }

    File[] files = cacheDir.listFiles();

    for (File file : files) {
      try {
        file.delete();
      } catch (Exception e) {
      }
    }
    identifierToFileNames.clear();
  }

  /**
   * Linear scan returning the first key whose value equals the given one, or null; the value must
   * not be null.
   */
  private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
    for (Map.Entry<T, E> entry : map.entrySet()) {
      if (value.equals(entry.getValue())) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * With a limit of 10 and 12 entries, the sort puts the newest first and the two oldest are
   * deleted, along with any identifiers mapped to their names.
   */
  public void assureCacheSize() {
    File[] files = cacheDir.listFiles();

    /* dateisortierung */
    Arrays.sort(files, new Comparator<File>() {
      public int compare(final File f1, final File f2) {
        // Comparing f2 against f1 gives descending order, newest first.
        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
      }
    });

    /*
     * entfernen jener dateien, die außerhalb der maximumCacheSize liegen
     */
    int counter = 0;
    for (File file : files) {
      counter++;
      if (counter > maximumCacheSize) {
        try {
          file.delete();

          /* online filennames entfernen */
          if (identifierToFileNames != null) {
            // A reverse lookup is needed because the map is keyed by identifier, not by file name.
            Object key = getKeyByValue(identifierToFileNames, file.getName());
            if (key != null) {
              identifierToFileNames.remove(key);
            }
          }

        } catch (Exception e) {
        }
      }
    }
  }

  public boolean putFile(InputStream inputStream, long fileSize, String fileIdentifier, String fileName, String niceName) throws Throwable {
    return putFile(inputStream, fileSize, fileIdentifier, fileName, niceName, null);
  }

  /**
   * Returns false for a null stream (the mapping is still recorded) or a failed copy, and true
   * once the file is written or already present.
   */
  public boolean putFile(InputStream inputStream, long fileSize, String fileIdentifier, String fileName, String niceName, FileReceiver_AC fileReceiver)
          throws IOException {

    /* name */
    String actualPath = fileIdentifier;
    if (fileName != null) {
      actualPath = fileName;
    }

    // The name is checked before the mapping is stored, so a rejected name leaves no entry.
    File encryptedFile = decorateFileWithPath(actualPath);
    if (encryptedFile == null) {
      throw new IOException("Invalid file name: " + actualPath);
    }

    if (fileName != null) {
      identifierToFileNames.put(fileIdentifier, fileName);
    }

    if (inputStream == null) {
      return false;
    }
    // FileCacheElement.exists treats a zero-length file as absent, so an empty leftover is written
    // over.
    FileCacheElement newFile = new FileCacheElement(fileIdentifier, encryptedFile);

    /* file anlegen und daten speichern */
    if (!newFile.exists() && ensureCacheDirExists()) {
      File targetFile = newFile.getFile();

      /* listener getpart */
      if (fileReceiver != null) {
        fileReceiver.started(targetFile, niceName, 0);
      }

      FileOutputStream fileOutputStream = new FileOutputStream(targetFile);

      byte data[] = new byte[16 * 1024];
      int read = 0;
      long fileRead = 0;

      try {
        int oldPos = 0;

        while ((read = inputStream.read(data)) != -1) {
          fileRead += read;
          fileOutputStream.write(data, 0, read);

          /* listener putpart in progress */
          if (fileReceiver != null) {
            // Progress is clamped to 0..100, e.g. 8192 of 32768 bytes gives 25; a fileSize of 0
            // yields an infinite ratio that casts to Integer.MAX_VALUE and clamps to 100.
            int newPos = Math.max(0, Math.min((int) (((double) fileRead / fileSize) * 100), 100));

            // The listener is called only when the whole percent changes, not on every chunk; read
            // is the size of this chunk, not the total so far.
            if (newPos != oldPos) {
              fileReceiver.inProgress(targetFile, niceName, read, fileSize, newPos);
              oldPos = newPos;
            }
          }
        }
      } catch (IOException e) {
        // A read or write failure is logged and reported as aborted; the partial file is removed so
        // it is not taken as cached, and false is returned.
        logger.log(Level.WARNING, "", e);

        if (fileReceiver != null) {
          fileReceiver.aborted(targetFile, niceName, e);
        }
        fileOutputStream.close();
        targetFile.delete();
        inputStream.close();
        return false;
      }

      // The output stream is closed before completed is signalled.
      fileOutputStream.close();

      /* listener getpart */
      if (fileReceiver != null) {
        fileReceiver.completed(targetFile, niceName);
      }
    } else {
      /* File exists => set lastmodified */
      newFile.touch();
    }

    // The caller's stream is closed here on both the copy and the touch paths; the new file has
    // the newest time, so trimming keeps it when maximumCacheSize is at least 1.
    inputStream.close();
    assureCacheSize();
    return true;
  }

  /**
   * Returns null instead of a File for names that escape cacheDir.
   */
  private File decorateFileWithPath(String filename) {
    File file = new File(cacheDir, filename);
    if (!isWithinDirectory(cacheDir, file)) {
      return null;
    }
    return file;
  }

  public int getCount() {
    // A cache folder not created yet, before the first put, holds no files.
    if (cacheDir != null && cacheDir.exists()) {
      return cacheDir.listFiles().length;
    } else {
      return 0;
    }
  }

  /**
   * A null path from decorateFileWithPath makes exists return false, so an escaping name reads as
   * not cached.
   */
  public boolean hasFile(String fileName) {

    String actualName = fileName;

    if (identifierToFileNames.containsKey(fileName)) {
      actualName = identifierToFileNames.get(fileName);
    }

    FileCacheElement file = new FileCacheElement(fileName, decorateFileWithPath(actualName));

    return file.exists();
  }

  public String getFilePath(String fileName) {

    String actualName = fileName;
    if (identifierToFileNames.containsKey(fileName)) {
      actualName = identifierToFileNames.get(fileName);
    }

    FileCacheElement file = new FileCacheElement(fileName, decorateFileWithPath(actualName));

    if (file.exists()) {
      // Touching marks the file as recently used so assureCacheSize keeps it longer.
      file.touch();
      return file.getFilePath();
    }

    return null;
  }

  /**
   * Only identifiers with a mapping resolve; the File is returned whether or not it exists on
   * disk, and it is not touched.
   */
  public File getFile(String fileName) {
    String actualName = fileName;

    if (identifierToFileNames.containsKey(fileName)) {
      actualName = identifierToFileNames.get(fileName);

      FileCacheElement file = new FileCacheElement(fileName, decorateFileWithPath(actualName));
      return file.getFile();
    }
    return null;
  }

  /**
   * Copies every file in the source folder into the cache, then clears it; two arguments replace
   * the default cache and source paths.
   */
  public static void main(String[] args) {
    String cacheLocation = "/Users/sampleuser/dev/sample_project/temp";
    String srcLocation = "/Users/sampleuser/testmusic/ODC-23-03-2009";
    if (args.length >= 2) {
      cacheLocation = args[0];
      srcLocation = args[1];
    }

    FileCache fileCache = new FileCache(new File(cacheLocation));

    File srcDir = new File(srcLocation);

    File[] files = srcDir.listFiles();
    for (File file : files) {
      try {
        FileInputStream fileInputStream = new FileInputStream(file);
        // Exceptions from a single file are caught so the loop goes on with the next file.
        fileCache.putFile(fileInputStream, file.length(), file.getName(), file.getName(), "NiceName");

      } catch (Exception e) {
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    fileCache.clear();

    System.out.println("finished...");
  }

  public boolean setCacheDirectory(
          File directory) {
    cacheDir = directory;

    // File.canWrite is false for a missing path, so a missing folder yields false here and is
    // created later by ensureCacheDirExists or clear.
    if (cacheDir.canWrite() && cacheDir.canRead()) {
      return ensureCacheDirExists();
    } else {
      return false;
    }
  }

  /**
   * True if the folder exists or mkdirs created it.
   */
  private boolean ensureCacheDirExists() {
    if (!cacheDir.exists()) {
      return cacheDir.mkdirs();
    }
    return true;
  }

  /**
   * Accepts a mapped identifier or a plain file name; a name outside cacheDir is ignored.
   */
  public void delete(String fileIdentifierEncrypted) {
    File file = getFile(fileIdentifierEncrypted);
    if (file == null) {
      // An identifier stored without a separate file name is the stored file's name.
      file = decorateFileWithPath(fileIdentifierEncrypted);
    }
    if (file == null) {
      return;
    }
    file.delete();

    /* referenz löschen */
    if (identifierToFileNames != null) {
      // Mapping values are file names, so the deleted file's name finds its identifier.
      Object key = getKeyByValue(identifierToFileNames, file.getName());
      if (key != null) {
        identifierToFileNames.remove(key);
      }
    }
  }
}
