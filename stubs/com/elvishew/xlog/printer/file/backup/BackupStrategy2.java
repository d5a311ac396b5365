// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.printer.file.backup;

import java.io.File;

public interface BackupStrategy2 {
    int getMaxBackupIndex();

    String getBackupFileName(int index, String fileName);

    boolean shouldBackup(File file);
}
