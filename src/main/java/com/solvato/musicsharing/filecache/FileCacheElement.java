/*
 * Pairs an identifier with its cache file. A zero-length or null file counts as absent, and touch
 * sets the modification time that FileCache uses to order eviction.
 */
package com.solvato.musicsharing.filecache;

import java.io.File;

public class FileCacheElement {

  private String fileIdentifier;
  private File file;

  public FileCacheElement(String fileIdentifier, File file) {
    this.file = file;
    this.fileIdentifier = fileIdentifier;
  }

  public boolean exists() {

    if (file == null) {
      return false;
    }

    // Requiring a length above zero makes an empty file count as not cached.
    return file.exists() && file.length() > 0;
  }

  public File getFile() {
    return file;
  }

  public void touch() {
    if (file != null) {
      file.setLastModified(System.currentTimeMillis());
    }
  }

  public String getFilePath() {
    return file.getAbsolutePath();
  }

}
