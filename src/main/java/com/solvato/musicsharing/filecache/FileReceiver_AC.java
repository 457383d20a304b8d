/*
 * Callbacks putFile makes while copying a file: started with offset 0, inProgress on each
 * whole-percent change, then completed or aborted.
 */
package com.solvato.musicsharing.filecache;

import java.io.File;

public interface FileReceiver_AC {
  void started(
          File file,
          String niceName,
          long offset);

  void inProgress(File file,
          String niceName,
          long byteRead,
          long fullfilesize,
          double percent);

  void completed(
          File file,
          String niceName);

  void aborted(
          File file,
          String niceName,
          Exception e);
}
